package torlelor.viawebmobile.viaweb;

import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;

class GetInformacaoCDx02 extends BaseCampoDados {
	private byte periferico;
	private String nomeCentral;   // Funciona mesmo para nao-VIAWEB
	private String nomeModulo;
	private Byte bid;
	private Byte firmware;
	
	GetInformacaoCDx02(byte tipoEquipto) {
		super((byte) 2);
		this.periferico = tipoEquipto;
	}
	
	GetInformacaoCDx02() {
		this((byte) 0);
	}
	
	@Override
	boolean anexarCampoDados(BaseCampoDados campoDados) {
		// Pedidos GetInformacao repetidos sao unidos em um so
		if (campoDados.getClass() == GetInformacaoCDx02.class) {
			// Merged requests that ask for different periferico values fall back to 0, the value
			// the no-arg constructor uses.
			if (((GetInformacaoCDx02) campoDados).periferico != this.periferico)
				periferico = 0;
			
			return true;
		}
		
		return super.anexarCampoDados(campoDados);
	}
	
	@Override
	int getSingleByteArraySize() {
		int tamanho = super.getSingleByteArraySize();
		
		// Must match preencherByteArray, which writes exactly one byte after the base fields.
		tamanho += 1;   // Para o Periferico
		
		return tamanho;
	}

	@Override
	int preencherByteArray(byte[] bytes, int offset) {
		offset = super.preencherByteArray(bytes, offset);
		
		bytes[offset++] = periferico;
		
		return offset;
	}

	GetInformacaoCDx02(byte[] bytes, int offset) throws AppException {
		super((byte) 2, bytes, offset);
		
		// Payload after the base fields: central name in bytes 0-19, module name in 20-39, BID at
		// 40, firmware at 41; names end at a zero byte or after 20 chars.
		int inicio = offset + super.getSingleByteArraySize();
		int lim = offset + tamanhoRecebido;
		
		// Le o nome da central, que termina com zero
		StringBuilder sb = new StringBuilder();
		// Bounded by both 20 chars and the received length, so a short reply gives a shorter name
		// or none.
		for (int i = 0; i < 20 && inicio + i < lim; i++) {
			if (bytes[inicio + i] == 0)
				break;
			sb.append((char) bytes[inicio + i]);
		}
		if (sb.length() > 0)
			nomeCentral = sb.toString();
		
		// Le o nome do modulo, que comeca sempre 20 bytes depois do nome da central
		sb.delete(0, sb.length());
		for (int i = 0; i < 20 && inicio + 20 + i < lim; i++) {
			if (bytes[inicio + 20 + i] == 0)
				break;
			sb.append((char) bytes[inicio + 20 + i]);
		}
		if (sb.length() > 0)
			nomeModulo = sb.toString();
		
		// Le o BID e o Firmware, se houver na resposta
		if (inicio + 40 < lim)
			bid = bytes[inicio + 40];
		if (inicio + 41 < lim)
			firmware = bytes[inicio + 41];
	}
	
	@Override
	Boolean processarResposta(BaseCampoDados campoDadosSolicitado, InstalacaoData inst, Log log) {
		String nomeEqto = nomeCentral != null ? nomeCentral : nomeModulo;   // Use o Nome da Central, se não tiver use o Nome do Módulo

		log.write("Resposta de um GetInformacao %s: %s", this.toString(), nomeEqto != null ? nomeEqto : "[Nao veio nomeEqto!]");
		
		// Without any name, inst is left untouched.
		if (nomeEqto == null)
			return false;
		
		// Grava o nomeEqto se ainda nao houver um ou se nao for VW16Z
		if (inst.getNomeEqto() == null || !nomeEqto.equals("VW16Z"))
			inst.setNomeEqto(nomeEqto);
		
		// Names starting with VW select the new protocol and return false so the parameters are
		// loaded from the central; any other name gets fixed defaults and returns null.
		if (nomeEqto.startsWith("VW")) {
			// Nao assume os parametros da Central e deixa eles serem carregados
			inst.setProtocoloNovo(true);
			return false;
		} else {
			// NAO-VIAWEB
			inst.setProtocoloNovo(false);
			inst.setQtdeUsuarios(0);   // Somente nas novas centrais tem usuários
			inst.setQtdeZonas(32);
			inst.qtdeParticoes = 8;
			inst.setQtdePGMs(1);
			inst.setQtdeSirenes(1);
			return null;
		}
	}
}
