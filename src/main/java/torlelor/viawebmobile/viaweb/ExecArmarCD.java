/*
 * Arms partitions with a password and an optional list of zones, using command byte 16 on the
 * generic command field. The password is hex-parsed into packed bytes, and the digit count sent is
 * its length before padding. On a general failure the stored arm password is cleared and an
 * invalid-password error is returned. On success the cached partition status is dropped.
 */
package torlelor.viawebmobile.viaweb;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;

class ExecArmarCD extends ExecComandoCDx06 {
	private byte particoes;
	private byte numDigitos;
	private byte[] senha;
	private byte[] zonas;
	
	ExecArmarCD(byte particoes, String senha, byte[] zonas) throws AppException {
			super((byte) 16);
			this.particoes = particoes;
			// The count is taken before padding. For example, "123" is sent with count 3 but
			// becomes "123F", which packs into two bytes.
			numDigitos = (byte)senha.length();
			// senha com numero impar de digitos e completada com "F"
			if(numDigitos%2 != 0)
				senha += "F";
			this.senha = ByteUtil.fromHexString(senha);
			// A null parse result is rejected as an invalid password format before any frame is
			// built.
			if(this.senha == null)
				throw new AppException(R.string.Formato_de_senha_invalido);
			this.zonas = zonas;
		}

	@Override
	int getSingleByteArraySize() {
		// The payload is the partitions byte, the digit-count byte, the packed password, and one
		// byte per zone when a zone list is given.
		return super.getSingleByteArraySize() + 2 + senha.length + (zonas != null ? zonas.length : 0);
	}

	@Override
	int preencherByteArray(byte[] buffer, int offset) {
		offset = super.preencherByteArray(buffer, offset);
		buffer[offset] = particoes;
		buffer[++offset] = numDigitos;
		System.arraycopy(senha, 0, buffer, ++offset, senha.length);
		offset += senha.length;
		int qtdZonas = zonas != null ? zonas.length : 0;
		if(qtdZonas > 0) {
			System.arraycopy(zonas, 0, buffer, offset, qtdZonas);
			offset += qtdZonas;
		}
		return offset;
	}

	@Override
	int getSingleTimeout() {
		// Without zones the timeout adds 400. With zones it adds 500 plus 200 per zone; for
		// example, 3 zones add 500 + 600 = 1100.
		return super.getSingleTimeout() + (zonas != null ? 500 : 400) + (zonas != null ? zonas.length : 0) * 200;
	}

	@Override
	AppException processarErro(InstalacaoData configuracao, Log logger) {
		if(resultado == EXEC_FALHA_GERAL) {
			logger.write("Resposta de um ExecComando %s: senha de arme invalida", toString());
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
