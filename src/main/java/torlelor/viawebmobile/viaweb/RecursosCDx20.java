/*
 * Builds command 32, which asks a peripheral for its resource counts: users, zones, partitions,
 * PGMs and sirens. The request carries only the peripheral byte after the base header.
 * processarResposta copies the counts from the reply into InstalacaoData.
 */
package torlelor.viawebmobile.viaweb;

import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;

class RecursosCDx20 extends BaseCampoDados {

    private byte periferico;
    private int qtdeSenhas;
    private int qtdeZonas;
    private int qtdeParticoes;
    private int qtdePGMs;
    private int qtdeSirenes;

    RecursosCDx20(byte periferico) {
        super((byte)32);
        this.periferico = periferico;
        qtdeSenhas = 0;
        qtdeZonas = 0;
        qtdeParticoes = 0;
        qtdePGMs = 0;
        qtdeSirenes = 0;
        protocoloNovo = true;
    }

    RecursosCDx20() {
        this((byte)0);
    }

    /**
     * Two requests of this type always merge into one, and if they name different peripherals the
     * merged request uses peripheral 0.
     */
    @Override
    boolean anexarCampoDados(BaseCampoDados base) {
        if (base.getClass() == RecursosCDx20.class) {
            if (((RecursosCDx20) base).periferico != this.periferico)
                this.periferico = 0;
            return true;
        }

        return super.anexarCampoDados(base);
    }

    @Override
    int getSingleByteArraySize() {
        return super.getSingleByteArraySize() + 1;
    }

    @Override
    int preencherByteArray(byte[] bytes, int idx) {
        idx = super.preencherByteArray(bytes, idx);
        bytes[idx] = periferico;
        return idx + 1;
    }

    /**
     * The reply must hold at least 11 bytes: the peripheral byte, then five counts of two bytes
     * each, each read from consecutive bytes by ByteUtil.getInt.
     */
    RecursosCDx20(byte[] bytes, int idx) throws AppException {
        super(Byte.valueOf((byte)32), bytes, idx);
        idx += super.getSingleByteArraySize();
        if (tamanhoRecebido < 11)
            throw new AppException("Formato invalido");
        periferico = bytes[idx];
        qtdeSenhas = ByteUtil.getInt(bytes[idx + 1], bytes[idx + 2]);
        qtdeZonas = ByteUtil.getInt(bytes[idx + 3], bytes[idx + 4]);
        qtdeParticoes = ByteUtil.getInt(bytes[idx + 5], bytes[idx + 6]);
        qtdePGMs = ByteUtil.getInt(bytes[idx + 7], bytes[idx + 8]);
        qtdeSirenes = ByteUtil.getInt(bytes[idx + 9], bytes[idx + 10]);
        protocoloNovo = true;
    }

    /**
     * Sets the five counts on data and then returns null in every case.
     */
    @Override
    Boolean processarResposta(BaseCampoDados cd, InstalacaoData data, Log log) {
        log.write("Resposta de um Recursos %s", this.toString());
        data.setQtdeUsuarios(qtdeSenhas);
        data.setQtdeZonas(qtdeZonas);
        data.qtdeParticoes = qtdeParticoes;
        data.setQtdePGMs(qtdePGMs);
        data.setQtdeSirenes(qtdeSirenes);
        return null;
    }
}
