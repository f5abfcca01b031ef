/*
 * Activates a numbered PGM output for a given time using command byte 48. The payload is the pgm
 * byte and a two-byte time. On success, the matching entry in the configuration's output map is
 * marked active with that time, or a new entry is created if none exists.
 */
package torlelor.viawebmobile.viaweb;

import android.util.SparseArray;

import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;

class ExecAtivarPGMCD extends ExecComandoCDx06 {
	private byte pgm;
	private int tempo;

	ExecAtivarPGMCD(byte pgm, int tempo) {
		super((byte) 48);
		this.pgm = pgm;
		this.tempo = tempo;
	}
	@Override
	int getSingleByteArraySize() {
		return super.getSingleByteArraySize() + 3;
	}
	@Override
	int preencherByteArray(byte[] buffer, int offset) {
		offset = super.preencherByteArray(buffer, offset);
		buffer[offset] = pgm;
		buffer[++offset] = ByteUtil.getMSB(tempo);
		buffer[++offset] = ByteUtil.getLSB(tempo);
		return ++offset;
	}
	@Override
	StringBuilder toDebugString() {
		return super.toDebugString().append("(").append(pgm).append("~").append(tempo).append(")");
	}
	@Override
	Boolean processarResposta(InstalacaoData configuracao, Log logger) {
		if(resultado == EXEC_SUCESSO) {
			Integer qtdeSirenes = configuracao.getQtdeSirenes();
			// If the siren count is unknown, the output map cannot be keyed, so it is left
			// untouched.
			if(qtdeSirenes != null) {
				// Outputs are keyed after the sirens, as pgm + qtdeSirenes. For example, with 2
				// sirens, pgm 1 is key 3.
				SaidaStatus saidaStatus = configuracao.saidasStatus != null ? configuracao.saidasStatus.get(pgm + qtdeSirenes) : null;
				if(saidaStatus != null) {
					saidaStatus.ativada = true;
					saidaStatus.setTempoAcionamento(tempo);
				} else {
					if(configuracao.saidasStatus == null)
						configuracao.saidasStatus = new SparseArray<>();
					// A new entry takes fixed values (false and -1) for the fields this command
					// does not report.
					saidaStatus = new SaidaStatus(pgm + qtdeSirenes, true, false, false, false, tempo, -1);
					configuracao.saidasStatus.put(saidaStatus.saida, saidaStatus);
				}
			}
		}
		return super.processarResposta(configuracao, logger);
	}
}
