/*
 * Requests the panel clock through data field 53, using a one-byte peripheral selector. It decodes
 * the 7-byte reply, and processarResposta turns the result into offsets between the panel's time
 * and the phone's clock, which are stored on the installation.
 */
package torlelor.viawebmobile.viaweb;

import java.util.Calendar;
import java.util.GregorianCalendar;

import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;

class CalendarioCDx35 extends BaseCampoDados {
	
	//data: ano, mes, diaSemana, dia, hora, minuto, segundo
	private byte periferico;
	private byte ano;
	private byte diaSemana;
	private byte mes;
	private byte dia;
	private byte hora;
	private byte minuto;
	private byte segundo;

	CalendarioCDx35(byte periferico) {
		super((byte) 53);
		this.periferico = periferico;
		// A year of 0xFF and a weekday of 0xF mean "not provided", and processarResposta checks
		// for both.
		ano = (byte)0xFF;
		diaSemana = (byte)0xF;
		mes = 0;
		dia = 0;
		hora = (byte)0xFF;
		minuto = 0;
		segundo = 0;
		protocoloNovo = true;
	}

	CalendarioCDx35() {
		this((byte)0);
	}

	@Override
	boolean anexarCampoDados(BaseCampoDados campoDados) {
		if (campoDados.getClass() == CalendarioCDx35.class) {
			// When two requests name different peripherals, the merged request falls back to
			// peripheral 0.
			if (((CalendarioCDx35)campoDados).periferico != periferico) {
				periferico = 0;
			}
			return true;
		}
		return super.anexarCampoDados(campoDados);
	}

	@Override
	int getSingleByteArraySize() {
		int tam = super.getSingleByteArraySize();
		tam += 1; // 1-ptc
		return tam;
	}

	@Override
	int preencherByteArray(byte[] buffer, int pos) {
		pos = super.preencherByteArray(buffer, pos);
		buffer[pos++] = periferico; // solicitacao
		return pos;
	}

	CalendarioCDx35(byte[] buffer, int pos) throws AppException {
		super((byte) 53, buffer, pos);
		pos += super.getSingleByteArraySize();

		// The 7 bytes are: peripheral, year, weekday/month, day, hour, minute, second.
		if (tamanhoRecebido < 7) {
			throw new AppException("Formato invalido");
		}
		periferico = buffer[pos++];
		ano = buffer[pos++];
		mes = buffer[pos++]; // diaSemana + mes
		dia = buffer[pos++];
		hora = buffer[pos++];
		minuto = buffer[pos++];
		segundo = buffer[pos++];

		// The weekday is in the high nibble and the month in the low nibble; for example, 0x5A
		// gives weekday 5 and month 10.
		diaSemana = (byte) ((mes >> 4) & 0xf);
		mes = (byte) (mes & 0xf);
		protocoloNovo = true;
	}

	@Override
	Boolean processarResposta(BaseCampoDados campoDados, InstalacaoData install, Log log) {
		log.write("Resposta de um Calendario %s", this.toString());
		Calendar agora = GregorianCalendar.getInstance();
		// The year is an offset from 2000, so a byte of 24 gives 2024; a byte of 0xFF falls back
		// to the phone's current year.
		install.temSuporteAno = ano != (byte)0xFF;
		int ano = install.temSuporteAno ? this.ano + 2000 : agora.get(Calendar.YEAR);
		Calendar alarme =
				new GregorianCalendar(ano,
						mes - 1, dia, hora, minuto, segundo);
		// In milliseconds; a positive value means the panel is ahead of the phone.
		install.driftHorario = alarme.getTimeInMillis() - agora.getTimeInMillis();
		if (diaSemana != (byte)0xF) {
			// Compared against Calendar's DAY_OF_WEEK (1 = Sunday) for the date the panel
			// reported.
			install.driftDiaSemana = diaSemana - alarme.get(Calendar.DAY_OF_WEEK);
		} else {
			install.driftDiaSemana = null;
		}
		return null;
	}
}
