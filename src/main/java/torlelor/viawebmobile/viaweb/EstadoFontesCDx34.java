/*
 * Requests and parses the status of a range of power sources on one peripheral. A request holds
 * the peripheral byte, a first source number and a count. Requests for the same peripheral merge
 * into one covering range before they are written. A response is parsed into FonteStatus entries,
 * and processarResposta copies them into the installation data keyed by source number.
 */
package torlelor.viawebmobile.viaweb;

import android.util.SparseArray;

import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;

class EstadoFontesCDx34 extends BaseCampoDados {

    private byte periferico;
    private int primeiraFonte;
    private int qtdMax;
    private FonteStatus[] fontesStatus;

    /**
     * Sets protocoloNovo to true, as the parsing constructor also does.
     */
    EstadoFontesCDx34(byte periferico, int primeiraFonte, int qtdMax) {
        super((byte) 52);
        this.periferico = periferico;
        this.primeiraFonte = primeiraFonte;
        this.qtdMax = qtdMax;
        this.protocoloNovo = true;
    }

    /**
     * Shortcut for peripheral 0.
     */
    EstadoFontesCDx34(int primeiraFonte, int qtdMax) {
        this((byte) 0, primeiraFonte, qtdMax);
    }

    @Override
    boolean anexarCampoDados(BaseCampoDados novoCampo) {
        if (novoCampo.getClass() == EstadoFontesCDx34.class) {
            if (((EstadoFontesCDx34) novoCampo).periferico == this.periferico) {
                int primeiraNova = ((EstadoFontesCDx34) novoCampo).primeiraFonte;
                // Merges by taking the smaller start and the larger end, so the result also covers
                // any gap between the two ranges; e.g. 5+3 (5..7) merged with 2+2 (2..3) gives
                // start 2, end max(8, 4) = 8, count 6 (2..7).
                int primeira = primeiraFonte < primeiraNova ? primeiraFonte : primeiraNova;
                int limiteNovo = primeiraNova + ((EstadoFontesCDx34) novoCampo).qtdMax;
                int limite = primeiraFonte + this.qtdMax > limiteNovo ? primeiraFonte + this.qtdMax : limiteNovo;
                this.primeiraFonte = primeira;
                this.qtdMax = limite - primeira;
                return true;
            }
        }

        // A different class or peripheral goes to the base class to decide.
        return super.anexarCampoDados(novoCampo);
    }

    @Override
    int getSingleByteArraySize() {
        //byte: periferico (0-1); int + int: primeiraFonte, qtdMax (1-5)
        return super.getSingleByteArraySize() + 5;
    }

    @Override
    int preencherByteArray(byte[] target, int currentIndex) {
        // Payload after the base header is the peripheral byte, then start and count as two bytes
        // each from getMSB and getLSB; the returned index is one past the last byte written.
        currentIndex = super.preencherByteArray(target, currentIndex);
        target[currentIndex] = this.periferico;
        target[++currentIndex] = ByteUtil.getMSB(primeiraFonte);
        target[++currentIndex] = ByteUtil.getLSB(primeiraFonte);
        target[++currentIndex] = ByteUtil.getMSB(this.qtdMax);
        target[++currentIndex] = ByteUtil.getLSB(this.qtdMax);
        return ++currentIndex;
    }

    @Override
    StringBuilder toDebugString() {
        StringBuilder result = super.toDebugString();
        result.append('(').append(this.primeiraFonte).append('+').append(this.qtdMax).append(')');
        return result;
    }

    EstadoFontesCDx34(byte[] source, int currentIndex) throws AppException {
        super((byte) 52, source, currentIndex);
        currentIndex += super.getSingleByteArraySize();
        // The payload must hold at least the peripheral byte and the two-byte start.
        if (this.tamanhoRecebido < 3)
            throw new AppException("Formato invalido");
        this.periferico = source[currentIndex];
        this.primeiraFonte = ByteUtil.getInt(source[currentIndex + 1], source[currentIndex + 2]);
        // The count comes from the payload length, not from the request: a 9-byte payload gives
        // (9-3)/3 = 2 sources, primeiraFonte and primeiraFonte+1. The loop bound i+2 stops at the
        // last complete triple, so trailing bytes that do not fill one are ignored.
        fontesStatus = new FonteStatus[this.qtdMax = (this.tamanhoRecebido - 3) / 3];
        // 3 bytes por fonte: flags, tensao (MSB, LSB)
        for (int i = 3; i + 2 < this.tamanhoRecebido; i += 3) {
            // Bits 0 to 3 of the first byte become four booleans; getInt builds the voltage from
            // the next two bytes.
            FonteStatus fonte = new FonteStatus(
                    primeiraFonte + (i - 3) / 3,
                    (source[currentIndex + i] & 1) != 0,
                    (source[currentIndex + i] & 2) != 0,
                    (source[currentIndex + i] & 4) != 0,
                    (source[currentIndex + i] & 8) != 0,
                    ByteUtil.getInt(source[currentIndex + i + 1], source[currentIndex + i + 2])
            );
            // -1 is the value that reaches data.fontesStatus for an unknown voltage.
            if (fonte.tensao == 0xFFFF) // Não conhecida
                fonte.tensao = -1;
            fontesStatus[(i - 3) / 3] = fonte;
        }
        this.protocoloNovo = true;
    }

    @Override
    Boolean processarResposta(BaseCampoDados respostaNovoCampoDados, InstalacaoData data, Log log) {
        log.write("Resposta de um EstadoFontes %s", this.toString());
        // The map is created on first use; entries for other sources are kept, and an entry with
        // the same source number is replaced.
        if (data.fontesStatus == null)
            data.fontesStatus = new SparseArray<>();
        for (FonteStatus fonteStatus : fontesStatus) {
            data.fontesStatus.put(fonteStatus.fonte, fonteStatus);
        }
        // Null is returned in every case.
        return null;
    }
}
