/*
 * Defines the 14-byte header shared by each direct UDP packet type here, plus the AES helpers the
 * subclasses use. Outgoing packets are built from a type, a serial string and an authentication
 * number, then serialized by toByteArray; incoming ones are parsed from decrypted bytes after
 * checking length and expected type. Subclasses append their payload after the header by
 * overriding getByteArraySize and toByteArray.
 */
package torlelor.viawebmobile.direct;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import torlelor.viawebmobile.Constants;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.util.ByteUtil;
import torlelor.viawebmobile.util.CommonCrypto;

abstract class BasePacoteUDP {
	static final int PACOTE_AUTHNUMREQ              = 0x01;
	static final int PACOTE_AUTHNUMRSP              = 0x02;
	static final int PACOTE_COMANDO                 = 0x03;
	static final int PACOTE_RESULTADO               = 0x04;
	static final int PACOTE_NOVA_CHAVE_DDNS         = 0x05;
    static final int PACOTE_RESULTADO_NOVA_CHAVE    = 0x06;

	byte     tipo;
	int      versaoProt;
	private byte[]   numSerie;
	AuthNumData authNum;
	
	BasePacoteUDP(byte tipo_pacote) {
		this(tipo_pacote, null, null);
	}
	
	BasePacoteUDP(byte tipo_pacote, String numSerieStr, AuthNumData an) {
		tipo       = tipo_pacote;
		// Every packet built for sending carries protocol version 0x0101, later written as two
		// bytes at offsets 1 and 2.
		versaoProt = 0x0101;
		if (numSerieStr!=null) {
			StringBuilder ss = new StringBuilder(numSerieStr);
			int n = numSerieStr.length();
			// Pads the serial to 16 hex digits with 'F', so "1234" becomes "1234FFFFFFFFFFFF" and
			// converts to eight bytes.
			while (n<16) {
				ss.append('F');
				n++;				
			}
			numSerie = ByteUtil.fromHexString(ss.toString());
		}
		authNum    = an;
	}
	
	BasePacoteUDP(Byte tipo_esperado, byte[] packet_data, int offset, int length) throws AppException {
		if (length<14) 
			throw new AppException("Formato invalido");
		tipo       = packet_data[offset];
		// A null expected type accepts any type byte.
		if ((tipo_esperado!=null) && (tipo_esperado!=tipo)) 
			throw new AppException("Tipo nao esperado: "+tipo+" vs "+tipo_esperado);
		versaoProt = ByteUtil.getInt(packet_data[offset+1], packet_data[offset+2]);
		numSerie = new byte[8];
		System.arraycopy(packet_data, offset+3, numSerie, 0, 8);
		authNum = new AuthNumData(packet_data, offset+11);
	}
	
	String getNumSerie() {
		if (numSerie==null) 
			return "00000000";
		int n = 0;
		// Strips up to four trailing 0xFF padding bytes, which read as -1 in signed form; bytes 12
		// 34 56 78 FF FF FF FF stop at n = 4 and convert only the first four bytes.
		while (n<4) {
			if (numSerie[7-n]!=-1) 
				return ByteUtil.toHexString(numSerie, 0, 8-n);
			n++;
		}
		return ByteUtil.toHexString(numSerie, 0, 8-n);
	}
	
	boolean equalsNumSerie(BasePacoteUDP bd) {
		return Arrays.equals(numSerie, bd.numSerie);
	}
	
	int getByteArraySize() {
		int len = 3+8+3;
		return len;
	}

	byte[] toByteArray() {
		// getByteArraySize is dispatched virtually, so a subclass override sizes the buffer for
		// its payload while this method fills only the first 14 bytes.
		byte[] raw = new byte[getByteArraySize()];
		raw[0] = tipo;
		raw[1] = (byte)ByteUtil.getMSB(versaoProt);
		raw[2] = (byte)ByteUtil.getLSB(versaoProt);
		if (numSerie!=null) 
			System.arraycopy(numSerie, 0, raw, 3, 8);
		else Arrays.fill(raw, 3, 3+8, (byte)0);
		if (authNum!=null) 
			System.arraycopy(authNum.getBytes(), 0, raw, 11, 3);
		else Arrays.fill(raw, 11, 11+3, (byte)0);
		return raw;
	}

	static byte[] AESDecrypt(byte[] ciphered, int offset, int length, byte[] chaveCriptografica) throws GeneralSecurityException {
		CommonCrypto AEScryptoDec = new CommonCrypto(chaveCriptografica);
		byte[] decrypted = AEScryptoDec.AESDecrypt(ciphered, offset, length, Constants.getDirectCryptoIV());
		return decrypted;
	}
	
	static byte[] AESEncrypt(byte[] cleartext, byte[] chaveCriptografica) {
		try {
			CommonCrypto AEScryptoEnc = new CommonCrypto(chaveCriptografica);
			return AEScryptoEnc.AESEncrypt(cleartext, Constants.getDirectCryptoIV());
		} catch (Exception e) {
			// Any encryption failure yields null instead of an exception, whereas AESDecrypt lets
			// GeneralSecurityException propagate.
			return null;
		}
	}
}
