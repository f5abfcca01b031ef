/*
 * Requests the peripheral list (command 0x0E, with no payload of its own) and parses the reply as
 * 16-byte records into PerifericoData. processarResposta replaces the installation's whole
 * peripheral map and records the load time in seconds.
 */
package torlelor.viawebmobile.viaweb;

import android.util.SparseArray;

import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;

class ListarPerifericosCDx0E extends BaseCampoDados {
    private SparseArray<PerifericoData> perifericos;

    ListarPerifericosCDx0E() {
        super(((byte) 0x0E));
        this.protocoloNovo = true;
    }

    @Override
    boolean anexarCampoDados(BaseCampoDados campoComparar) {
        // Two list requests always merge into one.
        if (campoComparar.getClass() == ListarPerifericosCDx0E.class)
            return true;
        else
            return super.anexarCampoDados(campoComparar);
    }

    @Override
    int getSingleTimeout() {
        return super.getSingleTimeout() + 6000;
    }

    ListarPerifericosCDx0E(byte[] recebido, int offSet) throws AppException {
        super(((byte) 0x0E), recebido, offSet);

        int pos = offSet + super.getSingleByteArraySize();
        int posAux = 0;
        this.perifericos = new SparseArray<>(this.tamanhoRecebido / 16);

        // The record layout is bytes 0-1 as the first two constructor arguments, three two-byte
        // values from bytes 2-7, and an 8-byte code from bytes 8-15. A trailing partial record is
        // ignored; for example, 40 bytes yield 2 records. Records with the same endereco keep the
        // last one.
        while (posAux + 15 < this.tamanhoRecebido) {
            int dataTemperatura = ByteUtil.getInt(recebido[pos + posAux + 2], recebido[pos + posAux + 3]);
            int dataVersao = ByteUtil.getInt(recebido[pos + posAux + 4], recebido[pos + posAux + 5]);
            int dataConfig = ByteUtil.getInt(recebido[pos + posAux + 6], recebido[pos + posAux + 7]);
            byte[] codPeca = new byte[8];
            System.arraycopy(recebido, pos + posAux + 8, codPeca, 0, 8);
            PerifericoData periferico = new PerifericoData(recebido[pos + posAux], recebido[pos + posAux + 1], dataTemperatura,
                    dataVersao, dataConfig, codPeca);
            this.perifericos.put(periferico.endereco, periferico);
            posAux += 16;
        }
        this.protocoloNovo = true;
    }

    @Override
    Boolean processarResposta(BaseCampoDados campoDados, InstalacaoData installData, Log log) {
        log.write("Resposta de um ListarPerifericos %s", this.toString());
        // The map is replaced, not merged, so peripherals missing from this reply are dropped.
        installData.perifericos = this.perifericos;
        installData.dataUltimaCargaPerifericos = System.currentTimeMillis() / 1000;
        return null;
    }
}
