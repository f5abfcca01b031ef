package torlelor.viawebmobile.direct;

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
	    number[0] = (byte)(agora/3);
	    number[1] = (byte)(agora/7);
	    number[2] = (byte)(agora/11);
	    valid_until = agora;
	}
	byte[] getBytes() {
		return number;
	}
	boolean isValido() {
		return (valid_until>System.currentTimeMillis());
	}
}
