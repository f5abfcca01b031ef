/*
 * Represents an error data field: an optional code byte after the base header, written and parsed
 * the same way. processarErro turns a received code into an AppException with a localized message,
 * after storing the code in the installation data as its last error. anexarCampoDados collapses
 * duplicate error fields that carry the same code into one.
 */
package torlelor.viawebmobile.viaweb;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;

public class ErroCDx00 extends BaseCampoDados {

    /**
     * Error codes compared against the received byte in processarErro; each code matched there
     * gets its own message, and any other value gets the generic unknown-error message with its
     * hex text.
     */
    public static final byte ERR_ACESSONEGADO = 0x31;
    public static final byte ERR_OVERFLOW = 0x20;
    public static final byte ERR_TIMEOUT = 0;
    public static final byte ERR_NAO_SUPORTADO = 1;
    public static final byte ERR_NAO_EXECUTADO = 2;
    public static final byte ERR_PLUGIN_OFFLINE = 3;
    public static final byte ERR_RECEIVER_OFFLINE = 4;
    public static final byte ERR_PERMISSAO_PARA_LOGAR = -1;

    /**
     * Null only when a received field has no payload byte; then nothing is written after the
     * header and processarErro reports an unknown error.
     */
    Byte erro;

    ErroCDx00(byte err) {
        super((byte) 0);
        this.erro = Byte.valueOf(err);
    }

    @Override
    boolean anexarCampoDados(BaseCampoDados novoCampo) {
        // Absorbs the new field only if it is also an error field with the same code, or if
        // neither has a code; any other field goes to the base class to decide.
        if (novoCampo.getClass() == ErroCDx00.class) {
            if (((ErroCDx00) novoCampo).erro == null && this.erro == null
                    || ((ErroCDx00) novoCampo).erro != null && ((ErroCDx00) novoCampo).erro.equals(this.erro)) {
                return true;
            }
        }
        return super.anexarCampoDados(novoCampo);
    }

    @Override
    int getSingleByteArraySize() {
        // One extra byte for the code; a field without a code is just the base header.
        if (this.erro != null) {
            return super.getSingleByteArraySize() + 1;
        } else {
            return super.getSingleByteArraySize();
        }
    }

    @Override
    int preencherByteArray(byte[] target, int currentIndex) {
        // The base writes its header first and returns the index just past it, which is where the
        // code byte goes.
        currentIndex = super.preencherByteArray(target, currentIndex);
        if (this.erro != null) {
            target[currentIndex] = this.erro.byteValue();
            currentIndex++;
        }
        return currentIndex;
    }

    ErroCDx00(byte[] source, int currentIndex) throws AppException {
        super((byte) 0, source, currentIndex);
        // Skips the base header to reach the payload; with an empty payload erro stays null.
        currentIndex += super.getSingleByteArraySize();
        if (this.tamanhoRecebido > 0)
            this.erro = Byte.valueOf(source[currentIndex]);
    }

    @Override
    AppException processarErro(BaseCampoDados respostaErro, InstalacaoData data, Log log) throws AppException {
        if (this.erro == null) {
            log.write("Erro desconhecido (e nao veio o codigo)!");
            throw new AppException(R.string.Erro_desconhecido);
        }

        // Stored before the switch so every code is recorded, known or unknown, including those
        // that throw.
        data.lastError = this.erro;
        switch (this.erro) {
            case ERR_TIMEOUT:
                log.write("Erro: timeout");
                throw new AppException(R.string.Alarme_nao_esta_respondendo_verifique_suas_conexoes_e_tente_novamente);
            case ERR_NAO_SUPORTADO:
                log.write("Erro: comando nao suportado pelo alarme");
                // These two codes return the exception instead of throwing it, which leaves the
                // caller to decide whether to raise it; every other code throws here.
                return new AppException(R.string.Comando_nao_suportado_pelo_alarme);
            case ERR_NAO_EXECUTADO:
                log.write("Erro: comando nao executado");
                return new AppException(R.string.Comando_nao_foi_executado_pelo_alarme);
            case ERR_PLUGIN_OFFLINE:
                log.write("Erro: plugin offline");
                throw new AppException(R.string.Viaweb_Plugin_esta_offline);
            case ERR_RECEIVER_OFFLINE:
                log.write("Erro: receiver offline");
                throw new AppException(R.string.Viaweb_Receiver_esta_offline);
            case ERR_OVERFLOW:
                log.write("Erro: overflow de memoria no equipamento");
                // Besides throwing, an overflow sets the installation's protocoloNovo setting to
                // null.
                data.setProtocoloNovo(null);
                throw new AppException(R.string.Resposta_excedeu_tamanho_maximo);
            case (byte) 0x31:
                log.write("Erro: acesso negado");
                throw new AppException(R.string.Erro_acesso_negado);
            default:
                // An unknown code is formatted by ByteUtil.toHexString, then both logged and
                // passed as an argument to the message.
                String sErro = ByteUtil.toHexString(erro.byteValue());
                log.write("Erro desconhecido %s!", sErro);
                throw new AppException(R.string.Erro_desconhecido, sErro);
        }
    }

}
