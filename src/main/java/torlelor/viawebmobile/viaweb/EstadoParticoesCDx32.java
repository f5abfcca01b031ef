/*
 * Requests and parses partition status with the same shape as the power-source field. A request
 * names a peripheral, a first partition and a count, and ranges for the same peripheral merge into
 * one. A response yields one ParticaoStatus per payload byte after a three-byte header.
 * processarResposta copies the parsed statuses into the installation data keyed by partition
 * number.
 */
package torlelor.viawebmobile.viaweb;

import android.util.SparseArray;

import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;

class EstadoParticoesCDx32 extends BaseCampoDados {

    private byte periferico;
    private int primeiraParticao;
    private int qtdMax;
    private ParticaoStatus[] particoesStatus;

    /**
     * Sets protocoloNovo to true, as the parsing constructor also does.
     */
    EstadoParticoesCDx32(byte periferico, int primeiraParticao, int qtdMax) {
        super((byte) 50);
        this.periferico = periferico;
        this.primeiraParticao = primeiraParticao;
        this.qtdMax = qtdMax;
        this.protocoloNovo = true;
    }

    EstadoParticoesCDx32(int primeiraParticao, int qtdMax) {
        this((byte) 0, primeiraParticao, qtdMax);
    }

    @Override
    boolean anexarCampoDados(BaseCampoDados novoCampo) {
        if (novoCampo.getClass() == EstadoParticoesCDx32.class) {
            if (((EstadoParticoesCDx32) novoCampo).periferico == this.periferico) {
                int primeiraNova = ((EstadoParticoesCDx32) novoCampo).primeiraParticao;
                // Union by smaller start and larger end; e.g. 1+2 (1..2) and 4+1 (4) become start
                // 1, end max(3, 5) = 5, count 4, which also requests partition 3.
                int primeira = primeiraParticao < primeiraNova ? primeiraParticao : primeiraNova;
                int limiteNovo = primeiraNova + ((EstadoParticoesCDx32) novoCampo).qtdMax;
                int limite = primeiraParticao + this.qtdMax > limiteNovo ? primeiraParticao + this.qtdMax : limiteNovo;
                this.primeiraParticao = primeira;
                this.qtdMax = limite - primeira;
                return true;
            }
        }

        return super.anexarCampoDados(novoCampo);
    }

    @Override
    int getSingleByteArraySize() {
        //byte: periferico (0-1); int + int: primeiraParticao, qtdMax (1-5)
        return super.getSingleByteArraySize() + 5;
    }

    @Override
    int preencherByteArray(byte[] target, int currentIndex) {
        // After the base header come the peripheral byte, then start and count as two bytes each;
        // the return value is the index after the last byte.
        currentIndex = super.preencherByteArray(target, currentIndex);
        target[currentIndex] = this.periferico;
        target[++currentIndex] = ByteUtil.getMSB(primeiraParticao);
        target[++currentIndex] = ByteUtil.getLSB(primeiraParticao);
        target[++currentIndex] = ByteUtil.getMSB(this.qtdMax);
        target[++currentIndex] = ByteUtil.getLSB(this.qtdMax);
        return ++currentIndex;
    }

    @Override
    StringBuilder toDebugString() {
        StringBuilder result = super.toDebugString();
        result.append('(').append(this.primeiraParticao).append('+').append(this.qtdMax).append(')');
        return result;
    }

    EstadoParticoesCDx32(byte[] source, int currentIndex) throws AppException {
        super((byte) 50, source, currentIndex);
        currentIndex += super.getSingleByteArraySize();
        // The format is rejected unless the peripheral byte and the two-byte start are present.
        if (this.tamanhoRecebido < 3)
            throw new AppException("Formato invalido");
        this.periferico = source[currentIndex];
        this.primeiraParticao = ByteUtil.getInt(source[currentIndex + 1], source[currentIndex + 2]);
        // One byte per partition, so a 7-byte payload yields 4 partitions, primeiraParticao
        // through primeiraParticao+3.
        particoesStatus = new ParticaoStatus[this.qtdMax = this.tamanhoRecebido - 3];
        for (int i = 3; i < this.tamanhoRecebido; i++) {
            // Only bits 0 and 1 of each byte are read, and the other bits are ignored.
            ParticaoStatus particao = new ParticaoStatus(
                    primeiraParticao + i - 3,
                    (source[currentIndex + i] & 1) != 0,
                    (source[currentIndex + i] & 2) != 0
            );
            particoesStatus[i - 3] = particao;
        }
        this.protocoloNovo = true;
    }

    @Override
    Boolean processarResposta(BaseCampoDados respostaNovoCampoDados, InstalacaoData data, Log log) {
        log.write("Resposta de um EstadoParticoes %s", this.toString());
        // Created on first use; a status with the same partition number overwrites the earlier
        // one, and the others remain.
        if (data.particoesStatus == null)
            data.particoesStatus = new SparseArray<>();
        for (ParticaoStatus particaoStatus : particoesStatus) {
            data.particoesStatus.put(particaoStatus.particao, particaoStatus);
        }
        return null;
    }
}
