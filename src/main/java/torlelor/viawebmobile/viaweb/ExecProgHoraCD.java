/*
 * Sets the panel clock using command byte 5 and six date and time bytes. After a reply that is not
 * a failure, it records the clock drift in the configuration.
 */
package torlelor.viawebmobile.viaweb;

import java.util.Calendar;
import java.util.GregorianCalendar;

import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.Log;

class ExecProgHoraCD extends ExecComandoCDx06 {
	private GregorianCalendar dataHora;

	ExecProgHoraCD(GregorianCalendar dataHora) {
		super((byte) 5);
		this.dataHora = dataHora;
	}
	@Override
	int getSingleByteArraySize() {
		return super.getSingleByteArraySize() + 6;
	}
	@Override
	int preencherByteArray(byte[] buffer, int offset) {
		offset = super.preencherByteArray(buffer, offset);
		// The year is sent as an offset from 2000 in one byte.
		buffer[offset] = (byte)(dataHora.get(Calendar.YEAR) - 2000);
		// The day of week (Calendar's 1 to 7) goes in the high nibble and the month, converted
		// from Calendar's 0-based value to 1 to 12, in the low nibble. For example, Tuesday (3) in
		// March (2) gives 0x33.
		buffer[++offset] = (byte)((dataHora.get(Calendar.DAY_OF_WEEK) << 4) + dataHora.get(Calendar.MONTH) + 1);
		buffer[++offset] = (byte)dataHora.get(Calendar.DAY_OF_MONTH);
		buffer[++offset] = (byte)dataHora.get(Calendar.HOUR_OF_DAY);
		buffer[++offset] = (byte)dataHora.get(Calendar.MINUTE);
		buffer[++offset] = (byte)dataHora.get(Calendar.SECOND);
		return ++offset;
	}
	@Override
	Boolean processarResposta(InstalacaoData configuracao, Log logger) {
		Boolean resultado = super.processarResposta(configuracao, logger);
		if(resultado == null || resultado) {
			// The drift is half the gap between the time sent and the current time. For example, a
			// sent time 1000 ms ahead gives 500.
			configuracao.driftHorario = (dataHora.getTimeInMillis() - System.currentTimeMillis()) / 2;
			// The day-of-week drift is reset only if one is already stored. Year support is set to
			// false only when it is still unknown.
			if(configuracao.driftDiaSemana != null)
				configuracao.driftDiaSemana = 0;
			if(configuracao.temSuporteAno == null)
				configuracao.temSuporteAno = false;
		}
		return resultado;
	}
}
