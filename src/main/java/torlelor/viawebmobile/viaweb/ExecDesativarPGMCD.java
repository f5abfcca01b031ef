/*
 * Deactivates a PGM output using command byte 64, with the pgm as its only payload byte. On
 * success it clears the active flag of the existing output entry.
 */
package torlelor.viawebmobile.viaweb;

import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.Log;

class ExecDesativarPGMCD extends ExecComandoCDx06 {
	private byte pgm;

	ExecDesativarPGMCD(byte pgm) {
		super((byte) 64);
		this.pgm = pgm;
	}
	@Override
	int getSingleByteArraySize() {
		return super.getSingleByteArraySize() + 1;
	}
	@Override
	int preencherByteArray(byte[] buffer, int offset) {
		offset = super.preencherByteArray(buffer, offset);
		buffer[offset] = pgm;
		return ++offset;
	}
	@Override
	StringBuilder toDebugString() {
		return super.toDebugString().append("(").append(pgm).append(")");
	}
	@Override
	Boolean processarResposta(InstalacaoData configuracao, Log logger) {
		if(resultado == EXEC_SUCESSO) {
			Integer qtdeSirenes = configuracao.getQtdeSirenes();
			if(qtdeSirenes != null) {
				// Uses the same key as activation, pgm + qtdeSirenes. A missing entry is not
				// created here.
				SaidaStatus saidaStatus = configuracao.saidasStatus != null ? configuracao.saidasStatus.get(pgm + qtdeSirenes) : null;
				if(saidaStatus != null)
					saidaStatus.ativada = false;
			}
		}
		return super.processarResposta(configuracao, logger);
	}
}
