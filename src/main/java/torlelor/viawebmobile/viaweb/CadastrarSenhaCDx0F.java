/*
 * Builds data field 15, which stores a password at a 16-bit position by packing a string of hex
 * digits into three bytes. It also parses the 3-byte reply, which carries back the position and an
 * error code.
 */
package torlelor.viawebmobile.viaweb;

import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;

class CadastrarSenhaCDx0F extends BaseCampoDados {

	private final int position;
	private final byte[] senha;
	public int error;

	CadastrarSenhaCDx0F(int position, String senha) {
		super((byte) 15);
		this.position = position;
		this.senha = new byte[3];
		// Each byte starts at 0xFF and takes the next two hex digits if they exist; a fifth digit
		// fills the high nibble of the third byte. For example, "12345" gives 0x12 0x34 0x5F and
		// "1234" gives 0x12 0x34 0xFF. Non-hex characters make parseInt throw
		// NumberFormatException.
		for (int i = 0; i < 3; ++i) {
			this.senha[i] = (byte)0xFF;

			if (senha.length() >= (i + 1) * 2) {
				this.senha[i] = (byte)(Integer.parseInt(senha.substring(i*2, i*2 + 2), 16) & 0xFF);
			} else if (senha.length() == 5) {
				this.senha[i] = (byte)(Integer.parseInt(senha.substring(4, 5), 16) * 16 + 0xF & 0xFF);
			}
		}
	}

	CadastrarSenhaCDx0F() {
		// An empty password leaves all three bytes at 0xFF.
		this(0, "");
	}

	@Override
	int getSingleByteArraySize() {
		int tam = super.getSingleByteArraySize();
		tam += 5; // 2-pos + 3-senha
		return tam;
	}

	@Override
	int preencherByteArray(byte[] buffer, int pos) {
		pos = super.preencherByteArray(buffer, pos);
		buffer[pos++] = (byte)(position >> 8);
		buffer[pos++] = (byte)(position & 0xFF);
		buffer[pos++] = senha[0];
		buffer[pos++] = senha[1];
		buffer[pos++] = senha[2];
		return pos;
	}

	CadastrarSenhaCDx0F(byte[] buffer, int pos) throws AppException {
		super((byte) 15, buffer, pos);
		senha = new byte[3];
		// The reply does not echo the password, so these bytes are left at 0xFF.
		for (int i = 0; i < 3; ++i) { senha[i] = (byte)0xFF; }
		pos += super.getSingleByteArraySize();

		// The reply must be exactly 2 position bytes plus 1 error byte.
		if (tamanhoRecebido != 3) {
			throw new AppException("Formato invalido");
		}
		position = (buffer[pos++] & 0xFF) * 256 +
				(buffer[pos++] & 0xFF);
		error = (buffer[pos++] & 0xFF);
	}

	@Override
	Boolean processarResposta(BaseCampoDados campoDados, InstalacaoData install, Log log) {
		log.write("Resposta de uma gravacao de senha %s", this.toString());
		return null;
	}
}
