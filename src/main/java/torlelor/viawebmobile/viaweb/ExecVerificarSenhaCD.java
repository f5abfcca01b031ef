/*
 * Checks a password using command byte 9, sending the unpadded digit count and the packed
 * password. On success it stores the password number decoded from the reply. A general failure is
 * reported as an unsupported command.
 */
package torlelor.viawebmobile.viaweb;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;

class ExecVerificarSenhaCD extends ExecComandoCDx06 {
	private byte numDigitos;
	private byte[] senha;
	
	ExecVerificarSenhaCD(String senha) throws AppException {
			super((byte) 9);
			numDigitos = (byte)senha.length();
			// senha com numero impar de digitos e completada com "F"
			if(numDigitos%2 != 0)
				senha += "F";
			this.senha = ByteUtil.fromHexString(senha);
			if(this.senha == null)
				throw new AppException(R.string.Formato_de_senha_invalido);
		}

	@Override
	int getSingleByteArraySize() {
		// Unlike arming, there is no partitions byte, only the digit count and the packed
		// password.
		return super.getSingleByteArraySize() + 1 + senha.length;
	}

	@Override
	int preencherByteArray(byte[] buffer, int offset) {
		offset = super.preencherByteArray(buffer, offset);
		buffer[offset] = numDigitos;
		System.arraycopy(senha, 0, buffer, ++offset, senha.length);
		offset += senha.length;
		return offset;
	}

	@Override
	int getSingleTimeout() {
		return super.getSingleTimeout() + 400;
	}

	@Override
	AppException processarErro(InstalacaoData configuracao, Log logger) {
		if(resultado == EXEC_FALHA_GERAL) {
			logger.write("Resposta de um ExecComando %s: falhou ao verificar senha 0x09", toString());
			return new AppException(R.string._string_CmdNaoSuportado);
		} else
			return super.processarErro(configuracao, logger);
	}

	@Override
	Boolean processarResposta(InstalacaoData configuracao, Log logger) {
		if(resultado == EXEC_SUCESSO)
			configuracao.ultimaSenhaVerificada = numSenha;
		return super.processarResposta(configuracao, logger);
	}
}
