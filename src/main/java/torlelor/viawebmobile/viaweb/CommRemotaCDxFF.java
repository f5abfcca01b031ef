/*
 * Data field -1 (0xFF) carries an optional one-byte status from remote communication.
 * processarErro maps that status to an outcome. Code 0 gives null, "command not supported" is
 * returned as an exception for the caller, and "module offline", unlisted codes and a missing code
 * are thrown. processarResposta reports success only when the status is 0.
 */
package torlelor.viawebmobile.viaweb;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;

class CommRemotaCDxFF extends BaseCampoDados {
	
	/**
	 * Only the 0, 1 and 2 codes have their own case in processarErro; ping, connected and the
	 * others fall into the default branch.
	 */
	private static final byte COMM_SUCESSO =
			(byte)0;
	private static final byte COMM_MODULO_OFFLINE =
			(byte)1;
	private static final byte COMM_COMANDO_NAO_SUPORTADO =
			(byte)2;
	@SuppressWarnings("unused")
	private static final byte COMM_SERVIDOR_OCUPADO =
			(byte)3;
	@SuppressWarnings("unused")
	private static final byte COMM_FORMATO_INVALIDO =
			(byte)4;
	private static final byte COMM_VERSAO_NAO_SUPORTADA =
			(byte)64;
	private static final byte COMM_PING =
			(byte)80;
	private static final byte COMM_IMPOSSIVEL_CONECTAR =
			(byte)48;
	private static final byte COMM_OFFLINE_SENHA_ERRADA =
			(byte)32;
	private static final byte COMM_CONECTADO =
			(byte)16;

	
	/**
	 * A Byte object so that "no status byte" can be null; it is then neither sent nor read.
	 */
	private Byte retorno;

	CommRemotaCDxFF(byte retorno) {
		super((byte) -1);
		this.retorno = retorno;
	}

	@Override
	boolean anexarCampoDados(BaseCampoDados campoDados) {
		if (campoDados.getClass() == CommRemotaCDxFF.class) {
			Byte retornoComparar = ((CommRemotaCDxFF)campoDados).retorno;
			// Merges only when both statuses are absent or both are equal; otherwise the base
			// class decides.
			if ((retornoComparar == null && retorno == null) ||
					(retornoComparar != null && retornoComparar.equals(retorno))) {
				return true;
			}
		}
		return super.anexarCampoDados(campoDados);
	}

	@Override
	int getSingleByteArraySize() {
		int tam = super.getSingleByteArraySize();
		// With no status, the field is only the base header.
		if (retorno != null) {
			tam += 1; // 1-status
		}
		return tam;
	}
	
	@Override
	int preencherByteArray(byte[] buffer, int pos) {
		pos = super.preencherByteArray(buffer, pos);
		if (retorno != null) {
			buffer[pos++] = retorno;
		}
		return pos;
	}

	CommRemotaCDxFF(byte[] buffer, int pos) throws AppException {
		super((byte) -1, buffer, pos);
		pos += super.getSingleByteArraySize();
		
		// An empty reply leaves retorno null, which processarErro treats as an unknown remote
		// error.
		if (tamanhoRecebido > 0) {
			retorno = buffer[pos++];
		}
	}
	
	@Override
	AppException processarErro(BaseCampoDados campoDados, InstalacaoData install, Log log)
			throws AppException {
		String erroRemoto;
		if (retorno == null) {
			log.write("ComunicacaoRemota %s desconhecido (e nao veio o codigo)!",  this.toString());
			throw new AppException(R.string.Erro_remoto_desconhecido);
		}
		// retorno is unboxed here, so the null check above must come first.
		switch (retorno) {
			case COMM_SUCESSO:
				log.write("ComunicacaoRemota %s: sucesso!", this.toString());
				return null;
			case COMM_COMANDO_NAO_SUPORTADO:
				log.write("ComunicacaoRemota %s: comando nao suportado", this.toString());
				// Returned rather than thrown, so the caller decides what to do with it.
				return new AppException(R.string.Comando_nao_suportado_pelo_alarme);
			case COMM_MODULO_OFFLINE:
				log.write("ComunicacaoRemota %s: modulo offline", this.toString());
				throw new AppException(R.string.Alarme_esta_offline);
			default:
				// For example, code 0x40 is logged in hex and added to the exception text.
				erroRemoto = ByteUtil.toHexString(retorno);
				log.write("ComunicacaoRemota %s: codigo nao preparado %s", this.toString(), erroRemoto);
				throw new AppException(R.string.Erro_remoto_desconhecido, erroRemoto);
		}
	}

	@Override
	Boolean processarResposta(BaseCampoDados campoDados, InstalacaoData install, Log log) {
		// Gives null for status 0 and false otherwise; for example, status 1 or a missing status
		// gives false.
		boolean sucesso = retorno != null && retorno == 0;
		return sucesso ? null : false;
	}
}
