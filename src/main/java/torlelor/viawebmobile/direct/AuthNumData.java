/*
 * Holds a three-byte authentication number with an expiry time: one copied from a received packet
 * stays valid for ten seconds, while a local one is drawn from SecureRandom.
 */
package torlelor.viawebmobile.direct;

import java.security.SecureRandom;

public class AuthNumData {
	private byte[] number;
	private long   valid_until;
	
	AuthNumData(byte[] buffer, int offset) {
		number = new byte[3];
		System.arraycopy(buffer, offset, number, 0, 3);
		valid_until = System.currentTimeMillis() + 10000;
	}
	AuthNumData() {
		long agora = System.currentTimeMillis();
	    number = new byte[3];
	    new SecureRandom().nextBytes(number);
	    valid_until = agora;
	}
	byte[] getBytes() {
		return number;
	}
	boolean isValido() {
		return (valid_until>System.currentTimeMillis());
	}
}
