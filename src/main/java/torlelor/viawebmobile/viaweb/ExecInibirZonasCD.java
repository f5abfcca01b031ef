/*
 * Bypasses a list of zones using command byte 17. Each zone is sent as two bytes, MSB first, and
 * the timeout grows by 150 per zone.
 */
package torlelor.viawebmobile.viaweb;

import torlelor.viawebmobile.util.ByteUtil;

class ExecInibirZonasCD extends ExecComandoCDx06 {
	private int[] zonas;

	ExecInibirZonasCD(int[] zonas) {
		super((byte) 17);
		this.zonas = zonas;
		this.protocoloNovo = true;
	}

	@Override
	int getSingleByteArraySize() {
		// For example, three zones add six payload bytes.
		return super.getSingleByteArraySize() + zonas.length * 2;
	}

	@Override
	int preencherByteArray(byte[] buffer, int offset) {
		offset = super.preencherByteArray(buffer, offset);
		for(int zona : zonas) {
			buffer[offset] = ByteUtil.getMSB(zona);
			buffer[++offset] = ByteUtil.getLSB(zona);
			++offset;
		}
		return offset;
	}

	@Override
	int getSingleTimeout() {
		return super.getSingleTimeout() + zonas.length * 150;
	}
}
