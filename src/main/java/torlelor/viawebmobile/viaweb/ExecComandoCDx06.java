/*
 * Base for command-execution fields of type 6. An outgoing request writes one command byte after
 * the base header, and subclasses append their own payload after it. The receiving constructor
 * decodes the reply's result byte and some optional extras. The overloads that take a field are
 * called on the received reply with the request that was sent. They copy the result and extras
 * into that request and then dispatch to the request's one-field-less overloads, which subclasses
 * override.
 */
package torlelor.viawebmobile.viaweb;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;

class ExecComandoCDx06 extends BaseCampoDados {
	/**
	 * EXEC_FALHA_GERAL is reinterpreted by several subclasses as an invalid password or an
	 * unsupported command.
	 */
	static final byte EXEC_SUCESSO = 0;
	static final byte EXEC_FALHA_GERAL = 1;
	private byte comando;

	/**
	 * Holds zero until a reply's result is copied in, and zero also means success.
	 */
	byte resultado;
	int numSenha;
	byte part;
	byte prog;

	ExecComandoCDx06(byte comando) {
		super((byte) 6);
		this.comando = comando;
		resultado = 0;
		numSenha = 0;
		part = 0;
		prog = 0;
	}
	@Override
	int getSingleByteArraySize() {
		return super.getSingleByteArraySize() + 1;
	}
	@Override
	int preencherByteArray(byte[] buffer, int offset) {
		offset = super.preencherByteArray(buffer, offset);
		buffer[offset] = comando;
		return ++offset;
	}
	@Override
	StringBuilder toDebugString() {
		return super.toDebugString().append(ByteUtil.toHexString(comando));
	}
	ExecComandoCDx06(byte[] buffer, int startIndex) throws AppException {
		super((byte) 6, buffer, startIndex);
		startIndex += super.getSingleByteArraySize();
		if(tamanhoRecebido < 1)
			throw new AppException("Formato invalido");
		// A received reply carries no command byte, so this is zeroed.
		comando = 0;
		resultado = buffer[startIndex];
		numSenha = 0;
		part = 0;
		prog = 0;
		if(tamanhoRecebido > 1) {
			// The second byte selects the extra format. Value 9 with total length 6 carries a
			// two-byte number, part and prog. For example, 00 09 00 05 01 02 gives numSenha 5,
			// part 1 and prog 2. Value 116 with length 4 carries only the number. Any other length
			// leaves the extras zero.
			if(buffer[++startIndex] == 9) {
				if(tamanhoRecebido == 6) {
					// Masking with 0xFF stops sign extension; without it, byte 0x80 would count as
					// -128. A value of 0xFFFF is turned into 0.
					numSenha = (int)(buffer[++startIndex] & 0xFF) * 256;
					numSenha += (int)buffer[++startIndex] & 0xFF;
					if(numSenha == 0xFFFF)
						numSenha = 0;
					part = buffer[++startIndex];
					prog = buffer[++startIndex];
				} else {
					numSenha = 0;
					part = 0;
					prog = 0;
				}
			} else if(buffer[startIndex] == 116) {
				if(tamanhoRecebido == 4) {
					numSenha = (int)(buffer[++startIndex] & 0xFF) * 256;
					numSenha += (int)buffer[++startIndex] & 0xFF;
					if(numSenha == 0xFFFF)
						numSenha = 0;
				} else
					numSenha = 0;
				part = 0;
				prog = 0;
			}
		}
	}
	@Override
	AppException processarErro(BaseCampoDados campoDados, InstalacaoData configuracao, Log logger) {
		// If the request is not a command field, the reply handles the error with its own result.
		if(campoDados instanceof ExecComandoCDx06) {
			ExecComandoCDx06 execComandoCDx06 = ((ExecComandoCDx06)campoDados);
			execComandoCDx06.resultado = resultado;
			return execComandoCDx06.processarErro(configuracao, logger);
		}
		return processarErro(configuracao, logger);
	}
	AppException processarErro(InstalacaoData configuracao, Log logger) {
		// Any nonzero result becomes an exception carrying the code in hex, while success returns
		// null.
		if(resultado != EXEC_SUCESSO) {
			String hexResultado = ByteUtil.toHexString(resultado);
			logger.write("Resposta de um ExecComando %s: falhou com codigo %s", toString(), hexResultado);
			return new AppException(R.string.Falha_na_execucao_do_comando_codigo_, hexResultado);
		} else
			return null;
	}
	@Override
	Boolean processarResposta(BaseCampoDados campoDados, InstalacaoData configuracao, Log logger) {
		if(campoDados instanceof ExecComandoCDx06) {
			ExecComandoCDx06 execComandoCDx06 = ((ExecComandoCDx06)campoDados);
			execComandoCDx06.resultado = resultado;
			execComandoCDx06.numSenha = numSenha;
			execComandoCDx06.part = part;
			execComandoCDx06.prog = prog;
			return execComandoCDx06.processarResposta(configuracao, logger);
		}
		return processarResposta(configuracao, logger);
	}
	Boolean processarResposta(InstalacaoData configuracao, Log logger) {
		// Returns false on failure without logging; the error details come from processarErro.
		if(resultado == EXEC_SUCESSO) {
			logger.write("Resposta de um ExecComando %s: SUCESSO!", toString());
			return true;
		} else
			return false;
	}
}
