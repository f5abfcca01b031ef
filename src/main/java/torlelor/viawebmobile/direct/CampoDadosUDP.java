/*
 * Carries a data-field block after the common header: commands go out as PACOTE_COMANDO with the
 * caller's auth number and key, and results are decrypted, checked to be PACOTE_RESULTADO, and
 * their block parsed from the byte after the header.
 */
package torlelor.viawebmobile.direct;

import java.security.GeneralSecurityException;

import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.viaweb.BaseCampoDados;

class CampoDadosUDP extends BasePacoteUDP {
	BaseCampoDados campoDados;
	private byte[] chaveCriptografica;
	
	CampoDadosUDP(String numeroSerie, byte[] chaveCriptografica, AuthNumData an, BaseCampoDados campos) {
		super((byte)PACOTE_COMANDO, numeroSerie, an);
		this.chaveCriptografica = chaveCriptografica;
		campoDados = campos;
	}

	CampoDadosUDP(byte[] packet_data, int offset, int length, byte[] chaveCriptografica) throws AppException, GeneralSecurityException {
		this(AESDecrypt(packet_data, offset, length, chaveCriptografica), chaveCriptografica);
	}
	
	private CampoDadosUDP(byte[] packet_data, byte[] chaveCriptografica) throws AppException {
		super((byte)PACOTE_RESULTADO, packet_data, 0, packet_data.length);
		this.chaveCriptografica = chaveCriptografica;
		// super.getByteArraySize() gives the 14-byte header length, not this class's total, so
		// parsing starts at offset 14.
		campoDados = BaseCampoDados.createFrom(packet_data, super.getByteArraySize());
	}	
	
	int getByteArraySize() {
		int len = super.getByteArraySize();
		// campoDados must be set before this is called, since the total size, and so the buffer
		// allocated by the base toByteArray, depends on it.
		len += campoDados.getCompleteByteArraySize();
		return len;
	}

	@Override byte[] toByteArray() {
		byte[] raw = super.toByteArray();
		int offset = super.getByteArraySize();
		byte[] bloc = campoDados.toByteArray();
		System.arraycopy(bloc, 0, raw, offset, bloc.length);
		return AESEncrypt(raw, chaveCriptografica);
	}
}
