/*
 * Sends an event using command byte 1 with five payload bytes: a two-byte event code, a byte
 * combining the partition and the zone, a second zone byte, and the triggering partitions. A
 * general failure is reported as a command the panel does not support. When the event code is 0,
 * that failure also clears the panic event setting.
 */
package torlelor.viawebmobile.viaweb;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;

class ExecEnviarEventoCD extends ExecComandoCDx06 {
	private int evento;
	private byte particaoEvento;
	private int zonaEvento;
	private byte particoesDisparo;

	ExecEnviarEventoCD(int evento, byte particaoEvento, int zonaEvento, byte particoesDisparo) {
		super((byte) 1);
		this.evento = evento;
		this.particaoEvento = particaoEvento;
		this.zonaEvento = zonaEvento;
		this.particoesDisparo = particoesDisparo;
	}
	@Override
	int getSingleByteArraySize() {
		return super.getSingleByteArraySize() + 5;
	}	
	@Override
	int preencherByteArray(byte[] buffer, int offset) {
		offset = super.preencherByteArray(buffer, offset);
		buffer[offset] = ByteUtil.getMSB(evento);
		buffer[++offset] = ByteUtil.getLSB(evento);
		// zona codificada em BCD com 4 digitos; a particao ocupa o nibble alto
		StringBuilder stringBuilder = new StringBuilder();
		// The zone's decimal digits are left-padded to four and then hex-parsed, so each byte
		// holds two decimal digits. For example, zone 123 becomes "0123", which gives 0x01 and
		// 0x23.
		stringBuilder.append(zonaEvento);
		while(stringBuilder.length() < 4)
			stringBuilder.insert(0, "0");
		byte[] zonaEventoBytes = ByteUtil.fromHexString(stringBuilder.toString());
		// Only the low nibble of the first zone byte is kept. For example, partition 2 with zone
		// 123 is sent as 0x21, then 0x23.
		buffer[++offset] = (byte)((0xF & particaoEvento) << 4 | (0xF & zonaEventoBytes[0]));
		buffer[++offset] = zonaEventoBytes[1];
		buffer[++offset] = particoesDisparo;
		return ++offset;
	}
	@Override
	AppException processarErro(InstalacaoData configuracao, Log logger) {
		if(resultado == EXEC_FALHA_GERAL) {
			logger.write("Resposta de um ExecEnviarEvento %s: enviar evento nao suportado", toString());
			if(evento == 0 && configuracao.diversos != null) {
				logger.write("Desabilitando botao de panico");
				configuracao.diversos.setPanicoEvento(null);
			}
			return new AppException(R.string.Comando_nao_suportado_pelo_alarme);
		} else
			return super.processarErro(configuracao, logger);
	}
}
