/*
 * Builds the authentication-number exchange: the request carries a freshly generated random number
 * and is encrypted with the caller's key, while the reply is decrypted with that key and parsed as
 * a bare header that must be of the response type.
 */
package torlelor.viawebmobile.direct;

import java.security.GeneralSecurityException;

import torlelor.viawebmobile.debug.AppException;

class AuthNumUDP extends BasePacoteUDP {
	private byte[] chaveCriptografica;
	
	AuthNumUDP(String serialNbr, byte[] chaveCripto) {
		super((byte)PACOTE_AUTHNUMREQ, serialNbr, new AuthNumData());
		chaveCriptografica = chaveCripto;
	}

	AuthNumUDP(byte[] packet_data, int offset, int length, byte[] chaveCripto) throws AppException, GeneralSecurityException {
		this(AESDecrypt(packet_data, offset, length, chaveCripto), chaveCripto);
	}
	
	private AuthNumUDP(byte[] packet_data, byte[] chaveCripto) throws AppException {
		super((byte)PACOTE_AUTHNUMRSP, packet_data, 0, packet_data.length);
		chaveCriptografica = chaveCripto;
	}

	@Override byte[] toByteArray() {
		byte[] raw = super.toByteArray();
		return AESEncrypt(raw, chaveCriptografica);
	}
}
