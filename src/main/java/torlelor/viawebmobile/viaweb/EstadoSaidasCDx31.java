/*
 * Requests and parses the status of a range of outputs on one peripheral, and a range may also be
 * given as PGM numbers. A PGM number becomes an output number by adding the installation's siren
 * count. When that count is not yet known, the PGM range and the installation data are kept and
 * converted only when the field is written. Fields for the same peripheral merge both their output
 * and PGM ranges. A response yields SaidaStatus entries of five payload bytes each, which
 * processarResposta copies into the installation data keyed by output number.
 */
package torlelor.viawebmobile.viaweb;

import android.util.SparseArray;

import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;

class EstadoSaidasCDx31 extends BaseCampoDados {

    private byte periferico;
    private int primeiraSaida;
    private int qtdMax;
    /**
     * Pending PGM range; a count of 0 means none is pending.
     */
    private int primeiraPGM;
    private int qtdMaxPGMs;
    /**
     * Set only while a PGM range waits for conversion, so the siren count can be read at write
     * time; null otherwise.
     */
    private InstalacaoData install;
    private SaidaStatus[] saidasStatus;

    EstadoSaidasCDx31(byte periferico, int primeiraSaida, int qtdMax) {
        super((byte) 49);
        this.periferico = periferico;
        this.primeiraSaida = primeiraSaida;
        this.qtdMax = qtdMax;
        this.primeiraPGM = 0;
        this.qtdMaxPGMs = 0;
        this.install = null;
        this.protocoloNovo = true;
    }

    EstadoSaidasCDx31(int primeiraSaida, int qtdMax) {
        this((byte) 0, primeiraSaida, qtdMax);
    }

    EstadoSaidasCDx31(byte periferico, int primeiraPGM, int qtdMax, InstalacaoData data) {
        super((byte) 49);
        this.periferico = periferico;
        // With 2 sirens, PGM 1 becomes output 3.
        Integer qtdeSirenes = data.getQtdeSirenes();
        if (qtdeSirenes != null) {
            this.primeiraSaida = primeiraPGM + qtdeSirenes;
            this.qtdMax = qtdMax;
            this.primeiraPGM = 0;
            this.qtdMaxPGMs = 0;
            this.install = null;
        } else {
            // Sem a quantidade de sirenes, a conversao de PGM para saida fica para o envio
            this.primeiraSaida = 0;
            this.qtdMax = 0;
            this.primeiraPGM = primeiraPGM;
            this.qtdMaxPGMs = qtdMax;
            this.install = data;
        }
        this.protocoloNovo = true;
    }

    @Override
    boolean anexarCampoDados(BaseCampoDados novoCampo) {
        if (novoCampo.getClass() == EstadoSaidasCDx31.class) {
            EstadoSaidasCDx31 novoEstado = (EstadoSaidasCDx31) novoCampo;
            if (novoEstado.periferico == this.periferico) {
                if (novoEstado.qtdMax > 0) {
                    int primeiraNova = novoEstado.primeiraSaida;
                    // A start of 0 counts as no output range yet, so the new start is taken; e.g.
                    // a PGM-only field (0+0) merged with outputs 4+2 gives start 4, end max(0, 6)
                    // = 6, count 2. Otherwise the union runs from the smaller start to the larger
                    // end.
                    int primeira = this.primeiraSaida == 0 || primeiraSaida >= primeiraNova ? primeiraNova : primeiraSaida;
                    int limiteNovo = primeiraNova + novoEstado.qtdMax;
                    int limite = primeiraSaida + this.qtdMax > limiteNovo ? primeiraSaida + this.qtdMax : limiteNovo;
                    this.primeiraSaida = primeira;
                    this.qtdMax = limite - primeira;
                }

                if (novoEstado.qtdMaxPGMs > 0) {
                    int primeiraPgmNova = novoEstado.primeiraPGM;
                    // The same rule applies to PGM ranges, where a PGM start of 0 means none.
                    int primeiraPgm = this.primeiraPGM == 0 || primeiraPGM >= primeiraPgmNova ? primeiraPgmNova : primeiraPGM;
                    int limitePgmNovo = primeiraPgmNova + novoEstado.qtdMaxPGMs;
                    int limitePgm = primeiraPGM + this.qtdMaxPGMs > limitePgmNovo ? primeiraPGM + this.qtdMaxPGMs : limitePgmNovo;
                    this.primeiraPGM = primeiraPgm;
                    this.qtdMaxPGMs = limitePgm - primeiraPgm;
                }

                // Keeps the newer installation reference so a pending conversion can still find
                // the siren count.
                if (novoEstado.install != null)
                    this.install = novoEstado.install;

                return true;
            }
        }

        return super.anexarCampoDados(novoCampo);
    }

    @Override
    int getSingleByteArraySize() {
        //byte: periferico (0-1); int + int: primeiraSaida, qtdMax (1-5)
        return super.getSingleByteArraySize() + 5;
    }

    @Override
    int preencherByteArray(byte[] target, int currentIndex) {
        currentIndex = super.preencherByteArray(target, currentIndex);
        target[currentIndex] = this.periferico;
        // Converts any pending PGM range now, using the current siren count or 0 if it is still
        // unknown, and merges the result into the output range; e.g. with 2 sirens, PGMs 1+3 give
        // outputs 3..5, and with an existing range of 1+2 the result is start 1, end max(3, 6) =
        // 6, count 5.
        if (this.qtdMaxPGMs > 0) {
            Integer sirenes = install != null ? install.getQtdeSirenes() : null;
            int qtdeSirenes = (sirenes != null ? sirenes : 0);
            int primeiraNova = primeiraPGM + qtdeSirenes;
            int primeira = this.primeiraSaida == 0 || primeiraSaida >= primeiraNova ? primeiraNova : primeiraSaida;
            int limiteNovo = primeiraNova + this.qtdMaxPGMs;
            int limite = primeiraSaida + this.qtdMax > limiteNovo ? primeiraSaida + this.qtdMax : limiteNovo;
            this.primeiraSaida = primeira;
            this.qtdMax = limite - primeira;

            // Clearing the PGM state makes the conversion happen once, so writing the same field
            // again sends the same range; serialization therefore changes the object.
            this.primeiraPGM = 0;
            this.qtdMaxPGMs = 0;
            this.install = null;
        }
        // The payload stays five bytes whether or not a conversion happened, which matches
        // getSingleByteArraySize.
        target[++currentIndex] = ByteUtil.getMSB(this.primeiraSaida);
        target[++currentIndex] = ByteUtil.getLSB(this.primeiraSaida);
        target[++currentIndex] = ByteUtil.getMSB(this.qtdMax);
        target[++currentIndex] = ByteUtil.getLSB(this.qtdMax);
        return ++currentIndex;
    }

    @Override
    StringBuilder toDebugString() {
        StringBuilder result = super.toDebugString();
        result.append('(').append(this.primeiraSaida).append('+').append(this.qtdMax).append('/').append(this.primeiraPGM).append('+').append(this.qtdMaxPGMs).append(')');
        return result;
    }

    EstadoSaidasCDx31(byte[] source, int currentIndex) throws AppException {
        super((byte) 49, source, currentIndex);
        currentIndex += super.getSingleByteArraySize();
        // Payloads shorter than the peripheral byte plus the two-byte start are rejected.
        if (this.tamanhoRecebido < 3)
            throw new AppException("Formato invalido");
        this.periferico = source[currentIndex];
        this.primeiraSaida = ByteUtil.getInt(source[currentIndex + 1], source[currentIndex + 2]);
        // Five bytes per output after the header, so a 13-byte payload gives (13-3)/5 = 2 outputs.
        // The PGM state is cleared because responses carry output numbers only.
        saidasStatus = new SaidaStatus[this.qtdMax = (this.tamanhoRecebido - 3) / 5];
        this.primeiraPGM = 0;
        this.qtdMaxPGMs = 0;
        this.install = null;
        // The i+4 bound skips a trailing incomplete group.
        for (int i = 3; i + 4 < this.tamanhoRecebido; i += 5) {
            int tensao = ByteUtil.getInt(source[currentIndex + i + 1], source[currentIndex + i + 2]);
            if (tensao == 0xFFFF) // Não conhecida!
                tensao = -1;
            // Passes bits 0, 1, 2 and 7 of the flag byte, the voltage with -1 for the unknown
            // marker, and a second two-byte value taken from the group's last two bytes.
            SaidaStatus saida = new SaidaStatus(
                    primeiraSaida + (i - 3) / 5,
                    (source[currentIndex + i] & 1) != 0,
                    (source[currentIndex + i] & 2) != 0,
                    (source[currentIndex + i] & 4) != 0,
                    (source[currentIndex + i] & 0x80) != 0,
                    tensao,
                    ByteUtil.getInt(source[currentIndex + i + 3], source[currentIndex + i + 4])
            );
            if (saida.tensao == 0xFFFF) // Não conhecida!
                saida.tensao = -1;
            saidasStatus[(i - 3) / 5] = saida;
        }
        this.protocoloNovo = true;
    }

    @Override
    Boolean processarResposta(BaseCampoDados respostaNovoCampoDados, InstalacaoData data, Log log) {
        log.write("Resposta de um EstadoSaidas %s", this.toString());
        // Created on first use; entries for other outputs stay, and an entry with the same output
        // number is overwritten.
        if (data.saidasStatus == null)
            data.saidasStatus = new SparseArray<>();
        for (SaidaStatus saidaStatus : saidasStatus) {
            data.saidasStatus.put(saidaStatus.saida, saidaStatus);
        }
        return null;
    }
}
