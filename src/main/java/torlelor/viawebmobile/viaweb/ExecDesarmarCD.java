/*
 * Disarms partitions with a password using command byte 32. It follows the arming layout without a
 * zone list: partitions, the unpadded digit count, and the packed password. On a general failure
 * it clears the stored password through the same setSenhaArme setter used by arming and returns an
 * invalid-password error. On success it drops the cached partition status.
 */
package torlelor.viawebmobile.viaweb;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;

class ExecDesarmarCD extends ExecComandoCDx06 {
	private byte particoes;
	private byte numDigitos;
	private byte[] senha;
	
	ExecDesarmarCD(byte particoes, String senha) throws AppException {
			super((byte) 32);
			this.particoes = particoes;
			// The count is taken before padding. For example, "12345" is sent with count 5 and
			// packs into three bytes.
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
		// The two extra bytes are the partitions byte and the digit-count byte.
		return super.getSingleByteArraySize() + 2 + senha.length;
	}

	@Override
	int preencherByteArray(byte[] buffer, int offset) {
		offset = super.preencherByteArray(buffer, offset);
		buffer[offset] = particoes;
		buffer[++offset] = numDigitos;
		System.arraycopy(senha, 0, buffer, ++offset, senha.length);
		offset += senha.length;
		return offset;
	}

	@Override
	int getSingleTimeout() {
		// The timeout is a fixed 400 on top of the base timeout, with no per-zone part.
		return super.getSingleTimeout() + 400;
	}

	@Override
	AppException processarErro(InstalacaoData configuracao, Log logger) {
		if(resultado == EXEC_FALHA_GERAL) {
			logger.write("Resposta de um ExecComando %s: senha de desarme invalida", toString());
			if(configuracao.diversos != null)
				configuracao.diversos.setSenhaArme(null);
			return new AppException(R.string.Senha_de_arme_desarme_invalida);
		} else
			return super.processarErro(configuracao, logger);
	}

	@Override
	Boolean processarResposta(InstalacaoData configuracao, Log logger) {
		if(resultado == EXEC_SUCESSO)
			configuracao.particoesStatus = null;
		return super.processarResposta(configuracao, logger);
	}
}
