/*
 * Exchanges a new DDNS encryption key with the device, encrypting and decrypting with the fixed
 * key from Constants instead of a session key. A request carries a random auth number, a 16-byte
 * key (zeros when none is given) and the password as a zero-terminated string; a reply must be of
 * the new-key result type and hold the 16-byte key and a result byte after the header.
 */
package torlelor.viawebmobile.direct;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import torlelor.viawebmobile.Constants;
import torlelor.viawebmobile.debug.AppException;

class ChaveDdnsUDP extends BasePacoteUDP {
    static final byte RESULTADO_OK                 = 0x00;
    static final byte RESULTADO_SENHA_INCORRETA    = 0x01;

    byte[] chaveCriptografica;
    byte resultado;
    private String senhaDDNS;
	
	ChaveDdnsUDP(String serialNbr, String senhaDDNS) {
		this(serialNbr, null, senhaDDNS);
	}
	
	ChaveDdnsUDP(String serialNbr, byte[] chaveCripto, String senhaDDNS) {
		super((byte)PACOTE_NOVA_CHAVE_DDNS, serialNbr, new AuthNumData());
		chaveCriptografica = chaveCripto;
		this.senhaDDNS = senhaDDNS;
		resultado      = RESULTADO_OK;
	}

	ChaveDdnsUDP(byte[] packet_data, int offset, int length) throws AppException, GeneralSecurityException {
		this(AESDecrypt(packet_data, offset, length, Constants.getDirectChaveFixa()));
	}

	private ChaveDdnsUDP(byte[] packet_data) throws AppException {
		super((byte)PACOTE_RESULTADO_NOVA_CHAVE, packet_data, 0, packet_data.length);
		int numBytesRead = super.getByteArraySize();
		// With the 14-byte header, replies shorter than 31 bytes are rejected.
		if ((packet_data.length-numBytesRead)<16+1)   // chave de 16 bytes mais o byte de resultado
			throw new AppException("Formato invalido");
		chaveCriptografica = new byte[16];
		System.arraycopy(packet_data, numBytesRead, chaveCriptografica, 0, 16);
		resultado = packet_data[numBytesRead+16];
	}
	
	@Override int getByteArraySize() {
		int len = super.getByteArraySize();
		len += 16;
		len += 1;
		if ((tipo==PACOTE_NOVA_CHAVE_DDNS) && (senhaDDNS!=null)) 
			len += senhaDDNS.getBytes().length;
		return len;
	}

	@Override byte[] toByteArray() {
		byte[] raw = super.toByteArray();
		int offset = super.getByteArraySize();
		if (chaveCriptografica!=null) 
		  System.arraycopy(chaveCriptografica, 0, raw, offset, 16);
		else Arrays.fill(raw, offset, offset+16, (byte)0);
		if (tipo==PACOTE_NOVA_CHAVE_DDNS) {
			if (senhaDDNS!=null) {
				// getBytes uses the platform default charset, and getByteArraySize calls it the
				// same way, so the buffer length matches.
				byte[] strb = senhaDDNS.getBytes();
				int pwdLen = strb.length;
				System.arraycopy(strb, 0, raw, offset+16, pwdLen);
				raw[offset+16+pwdLen] = 0;
			} else raw[offset+16] = 0;
		} else raw[offset+16] = resultado;
		return AESEncrypt(raw, Constants.getDirectChaveFixa());
	}
}
