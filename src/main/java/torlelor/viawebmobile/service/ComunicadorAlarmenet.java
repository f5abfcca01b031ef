/*
 * Sends panel commands through the cloud as an IExecutaComando. executarComando wraps the data
 * field in an InnloadHeader, hex-encodes it into an "alarmenet" request for the installation and
 * decodes the hex reply back into a data field. Each failure step maps to its own user message.
 * The fallback and retest methods offer a ComunicadorDirect over external UDP when the
 * installation has Direct, but a fallback instance offers no further fallback. Each instance owns
 * its ComunicadorSite, which cancelar stops.
 */
package torlelor.viawebmobile.service;

import android.content.Context;

import java.net.SocketTimeoutException;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.config.TipoConexaoDirect;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.direct.ComunicadorDirect;
import torlelor.viawebmobile.util.ByteUtil;
import torlelor.viawebmobile.util.JsonObject;
import torlelor.viawebmobile.viaweb.BaseCampoDados;
import torlelor.viawebmobile.viaweb.IExecutaComando;

//________________________________________________________________________________________________
/** Envia o campo de dados ao alarme atraves da nuvem (Alarmenet), em hexa dentro do JSON com o cabecalho InnloadHeader */
public class ComunicadorAlarmenet implements IExecutaComando
{
	private final InstalacaoData install;
	/**
	 * True when this object is itself a fallback. criarComunicadorFallback then returns null,
	 * which ends the chain.
	 */
	private final boolean souFallback;
	private final Config config;
	private final Log log;
	private final ComunicadorSite comunicador;

	//________________________________________________________________________________________________
	public ComunicadorAlarmenet(InstalacaoData install, boolean souFallback, Config config, Log log, Context context)
	{
		this.install = install;
		this.souFallback = souFallback;
		this.config = config;
		this.log = log;
		this.comunicador = new ComunicadorSite(log, context);
	}

	//________________________________________________________________________________________________
	//BLOCKING
	@Override
	public BaseCampoDados executarComando(BaseCampoDados campoDados) throws AppException
	{
		// The base 15000 ms plus the command's own completion time: a field needing 5000 ms gives
		// 20000 ms. It is set before the request is sent.
		int timeout = getTimeout() + campoDados.getCompleteTimeout();
		log.write("Enviando comando %s via Cloud para %s (timeout %dms)", campoDados.toString(), install.user, timeout);
		comunicador.setTimeout(timeout);

		// idIsep 0: a instalacao nao guarda nenhum id isep
		JsonObject request = new JsonObject();
		request.put("instalacao", install.user);
		request.put("comando", ByteUtil.toHexUpperString(new InnloadHeader(0, campoDados).toByteArray()));

		JsonObject response;
		try
		{
			response = comunicador.enviarReceberJson("alarmenet", request, "/service/mobile/mobile3.php");
		}
		catch (AppException e)
		{
			Throwable inner = e.getCause();
			// The class is compared exactly, so only a plain SocketTimeoutException cause becomes
			// the connection-failure message. Every other AppException is rethrown unchanged.
			if (inner != null && inner.getClass() == SocketTimeoutException.class)
				throw new AppException(R.string.Falha_de_conexao_com_o_alarme);
			throw e;
		}

		String hex = response.getString("resposta");
		// A missing "resposta" and a null result from fromHexString both end as an invalid server
		// reply.
		byte[] resposta = hex != null ? ByteUtil.fromHexString(hex) : null;
		if (resposta == null)
		{
			log.write("Erro: Chamada alarmenet retornou resposta invalida %s", hex);
			throw new AppException(R.string.Resposta_do_servidor_invalida);
		}

		BaseCampoDados campoResposta;
		try
		{
			// Here the server did answer, but the bytes are not a valid header and data field, so
			// the error blames the alarm link rather than the server.
			campoResposta = new InnloadHeader(resposta).campoDados;
		}
		catch (AppException e)
		{
			log.write("Erro: resposta de comando via Cloud nao eh CampoDados valido! %s", hex);
			throw new AppException(R.string.Erro_de_comunicacao_com_o_alarme);
		}

		// Stored in seconds since the epoch, and only after a reply has been fully decoded.
		install.dataUltimoComandoAlarmenet = System.currentTimeMillis()/1000;
		return campoResposta;
	}

	//________________________________________________________________________________________________
	/** Sem ser fallback do Direct, volta para o Direct externo quando a instalacao tem chave */
	@Override
	public IExecutaComando criarComunicadorFallback(Context context)
	{
		// Returning null means no connector is left to try.
		if (souFallback || !install.temDirect())
		{
			log.write("Erro (Cloud): acabaram as opcoes de comunicacao");
			return null;
		}
		log.write("Criando ComunicadorDirect externo fallback do Cloud");
		return new ComunicadorDirect(install, TipoConexaoDirect.EXTERNA_UDP, true, config, log, context);
	}

	//________________________________________________________________________________________________
	/** Depois de um comando via Cloud, testa se o Direct externo voltou a funcionar */
	@Override
	public IExecutaComando criarComunicadorTeste20(Context context)
	{
		// Unlike the fallback, this ignores souFallback and needs only a Direct key.
		if (!install.temDirect())
			return null;
		log.write("Criando ComunicadorDirect externo para teste de porta externa");
		return new ComunicadorDirect(install, TipoConexaoDirect.EXTERNA_UDP, true, config, log, context);
	}

	//________________________________________________________________________________________________
	@Override
	public void cancelar()
	{
		comunicador.cancelar();
	}

	//________________________________________________________________________________________________
	@Override
	public int getTimeout()
	{
		// Fixed base timeout. executarComando adds each command's own time to it.
		return 15000;
	}

	//________________________________________________________________________________________________
	@Override
	public String identifique_se(Context context, boolean completo)
	{
		// Without a context, a fixed "alarmenet" tag stands in for the localized name.
		return context != null ? context.getString(R.string.Conexao_Viaweb_Cloud) : "alarmenet";
	}
}
