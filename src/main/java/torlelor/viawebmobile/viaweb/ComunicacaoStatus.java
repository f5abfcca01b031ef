/*
 * Plain holder for a communication module's status: failure flags, the medium, the connection
 * state and the signal level. Two enums map raw integer codes to constants, and any code not
 * listed maps to DESCONHECIDO.
 */
package torlelor.viawebmobile.viaweb;

public class ComunicacaoStatus {

	/**
	 * Codes 0 to 3 are known media; DESCONHECIDO uses -1.
	 */
	public enum TipoMeio {
		LINHA_TELEFONICA (0),
		GPRS (1),
		ETHERNET (2),
		MEIO_3G (3),
		DESCONHECIDO (-1);

		private int value;

		private TipoMeio(int value) {
			this.value = value;
		}

		public int getValue() { return value; }
		
		/**
		 * Linear scan over the constants; for example, 2 gives ETHERNET, and 7 or -1 gives
		 * DESCONHECIDO.
		 */
		public static TipoMeio rawValue(int rawValue) {
			for (TipoMeio tipo: values()) {
				if (tipo.getValue() == rawValue) { return tipo; }
			}
			return DESCONHECIDO;
		}
	}


	public @SuppressWarnings ("SameReturnValue") enum StatusConexao {
		EM_REPOUSO (0),
		DISCANDO_OU_CONECTANDO (1),
		INICIANDO_CONEXAO (2),
		NEGOCIANDO_CRIPTOGRAFIA (3),
		IDENTIFICANDO_NO_SERVIDOR (4),
		AUTENTICANDO_NO_SERVIDOR (5),
		ONLINE (6),
		FECHANDO_CONEXAO (7),
		CONEXAO_FECHADA (8),
		AGUARDANDO (9),
		TRANSMITINDO (10),
		DESCONHECIDO (-1);

		private int value;

		private StatusConexao(int value) {
			this.value = value;
		}

		public int getValue() { return value; }

		// For example, 6 gives ONLINE, and 11 gives DESCONHECIDO.
		public static StatusConexao rawValue(int rawValue) {
			for (StatusConexao status: values()) {
				if (status.getValue() == rawValue) { return status; }
			}
			return DESCONHECIDO;
		}
	}

	/**
	 * The raw meio is kept next to tipoMeio; neither is derived from the other, so they can
	 * differ.
	 */
	public int meio;
	public boolean falhaLinhaTelefonica;
	public boolean falhaSinal;
	public boolean falhaModuloComunicacao;
	public boolean falhaSimcard;
	public boolean falhaGprsRede;
	public boolean falhaDNS;
	public boolean falhaConexao;
	public boolean falhaAutenticacao;
	public TipoMeio tipoMeio;
	public StatusConexao statusConexao;
	public int nivelSinal;

	/**
	 * Stores every argument exactly as given, with no checks or conversions.
	 */
	ComunicacaoStatus(int meio,
				      boolean falhaLinhaTelefonica,
				      boolean falhaSinal,
				      boolean falhaModuloComunicacao,
				      boolean falhaSimcard,
				      boolean falhaGprsRede,
				      boolean falhaDNS,
				      boolean falhaConexao,
				      boolean falhaAutenticacao,
				      TipoMeio tipoMeio,
				      StatusConexao statusConexao,
				      int nivelSinal) {
		this.meio = meio;
		this.falhaLinhaTelefonica = falhaLinhaTelefonica;
		this.falhaSinal = falhaSinal;
		this.falhaModuloComunicacao = falhaModuloComunicacao;
		this.falhaSimcard = falhaSimcard;
		this.falhaGprsRede = falhaGprsRede;
		this.falhaDNS = falhaDNS;
		this.falhaConexao = falhaConexao;
		this.falhaAutenticacao = falhaAutenticacao;
		this.tipoMeio = tipoMeio;
		this.statusConexao = statusConexao;
		this.nivelSinal = nivelSinal;
	}
}
