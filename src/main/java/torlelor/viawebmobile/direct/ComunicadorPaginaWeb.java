/*
 * Sends a command to the equipment's web page as an uppercase hex HTTP GET and checks the text
 * inside the m element for OK. lerValor runs such a command and then fetches a value page,
 * extracting its value attribute. IPv6 is preferred, and a failed request retries once over IPv4.
 * When IPv4 answers, IPv6 is forgotten for this equipment.
 */
package torlelor.viawebmobile.direct;

import java.util.Random;

import torlelor.viawebmobile.comunicacao.ComunicadorHTTP;
import torlelor.viawebmobile.comunicacao.HTTPStatusException;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;
import torlelor.viawebmobile.viaweb.BaseCampoDados;

class ComunicadorPaginaWeb extends ComunicadorHTTP {
	
	private EquipamentoData equipamento;
	private Random random;

	ComunicadorPaginaWeb(EquipamentoData equipamento, Log log) {
		super(equipamento.enderecoIPv6 != null ? equipamento.enderecoIPv6 : equipamento.enderecoIPv4, log);
		this.equipamento = equipamento;
		this.random = new Random();
	}

	void executarComando(BaseCampoDados campoDadosNecessario) throws AppException, HTTPStatusException, PaginaWebException {
		String httpReq = ByteUtil.toHexUpperString(campoDadosNecessario.toByteArray());
		// Up to three attempts, 100 ms apart. Any answer starting with "Sem permiss" aborts
		// immediately.
		int tentativas = 3;
		String ultimaResposta = "";
		String resposta = "";
		while (tentativas > 0) {
			// envia o comando e obtem a resposta
			int rnd = random.nextInt(1000);
			try {
				resposta = super.acessarGet("/private/exec.xml?rnd=" + rnd + "&cmd=" + httpReq);
			} catch (AppException e) {
				if (super.isIPv6() && equipamento.enderecoIPv4 != null) {
					// tenta com IPv4
					super.setEndereco(equipamento.enderecoIPv4);
					resposta = super.acessarGet("/private/exec.xml?rnd=" + rnd + "&cmd=" + httpReq);
					if (resposta != null) {
						equipamento.enderecoIPv6 = null; // deu certo com IPv4, nao tenta mais IPv6
					}
				} else {
					throw e;
				}
			}
			if (resposta == null) {
				throw new PaginaWebException("Timeout");
			}
			// extrai o texto da resposta
			int iniFld = resposta.indexOf("<m>");
			int finFld = resposta.indexOf("</m>", iniFld + 1);
			if (iniFld != -1 && finFld != -1) {
				resposta = resposta.substring(iniFld + 3, finFld);
			}
			if (resposta.equals("OK")) {
				return; // ok, sucesso
			}
			// An empty answer reuses the previous attempt's text, so the final exception carries
			// the last non-empty message.
			if (resposta.equals("")) {
				resposta = ultimaResposta;
			}
			if (resposta.startsWith("Sem permiss")) {
				throw new PaginaWebException(resposta);
			}
			// No pause follows the last attempt. An interrupted pause stops retrying and throws
			// with the current answer.
			if (--tentativas > 0) {
				// aguarda um pouco antes de reenviar o comando
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					break; // para
				}
			}
			ultimaResposta = resposta;
		}
		// teve erro de resposta
		throw new PaginaWebException(resposta);
	}

	String lerValor(BaseCampoDados campoDadosNecessario) throws AppException, HTTPStatusException, PaginaWebException {
		// envia o comando
		executarComando(campoDadosNecessario);
		// obtem o valor
		String resposta = super.acessarGet("/private/valor.txt?rnd=" + random.nextInt(1000));
		if (resposta == null) {
			throw new PaginaWebException("Timeout");
		}
		// extrai o texto da resposta
		int iniFld = resposta.indexOf("value=\"");
		int finFld = resposta.indexOf("\"", iniFld + 7);
		if (iniFld != -1 && finFld != -1) {
			resposta = resposta.substring(iniFld + 7, finFld);
		}
		return resposta;
	}


}
