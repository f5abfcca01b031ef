/*
 * Sends commands to the cloud service over HTTPS on top of ComunicadorHTTPS. Each command method
 * copies its request, adds "cmd", posts it as UTF-8 to the mobile3.php path and parses the reply
 * as JSON. A non-JSON reply or a reply with an "erro" object becomes an AppException. enviarLog
 * instead uploads a file, with the command in the query string, and returns the raw reply text.
 * abrirConexao lets a system property send every connection to another server. All calls block the
 * calling thread until the reply or a failure.
 */
package torlelor.viawebmobile.service;

import android.content.Context;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.comunicacao.ComunicadorHTTPS;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.JsonObject;

//________________________________________________________________________________________________
/** Envia comandos JSON para o servico na nuvem: o corpo do POST eh o pedido com "cmd" e a resposta eh um objeto JSON */
public abstract class BaseComunicadorSite extends ComunicadorHTTPS
{
	//________________________________________________________________________________________________
	public BaseComunicadorSite(String host, Log log, Context appContext)
	{
		super(host, log);
	}

	//________________________________________________________________________________________________
	@Override
	protected HttpURLConnection abrirConexao(String file) throws IOException
	{
		// -Dviawebmobile.servidor=http://127.0.0.1:8480 manda todos os hosts para esse endereco (aceita http)
		String servidor = System.getProperty("viawebmobile.servidor");
		// Without the property, the parent's connection to the configured host is used.
		if (servidor == null)
			return super.abrirConexao(file);
		return (HttpURLConnection) new URL(new URL(servidor), file).openConnection();
	}

	//________________________________________________________________________________________________
	//BLOCKING
	protected JsonObject enviarReceberJson(String cmd, JsonObject request, String path) throws AppException
	{
		JsonObject corpo;
		try
		{
			// The copy is parsed from text, so adding "cmd" leaves the caller's request unchanged.
			corpo = new JsonObject(request.toString());
		}
		catch (JSONException e)
		{
			throw new AppException(e);
		}
		// This overwrites any "cmd" the caller already put in the request.
		corpo.put("cmd", cmd);

		String resposta = enviarPost(path, corpo.toString().getBytes(StandardCharsets.UTF_8));

		JsonObject response;
		try
		{
			// A non-JSON reply is logged raw for diagnosis, while the user sees only the generic
			// invalid-reply message.
			response = new JsonObject(resposta);
		}
		catch (JSONException e)
		{
			log.write("Erro: resposta de %s nao eh JSON: %s", cmd, resposta);
			throw new AppException(R.string.Resposta_do_servidor_invalida);
		}

		// Any "erro" object fails the call, even if the rest of the reply is valid. The exception
		// is built from that object, and its "resposta" text is logged.
		JsonObject erro = response.getObject("erro");
		if (erro != null)
		{
			log.write("Servidor retornou erro em %s: %s", cmd, erro.getString("resposta"));
			throw new AppException(erro);
		}
		return response;
	}

	//________________________________________________________________________________________________
	//BLOCKING
	public JsonObject verificarConfigs(JsonObject info) throws AppException
	{
		return enviarReceberJson("verificarConfigs", info, "/service/mobile/mobile3.php");
	}

	//________________________________________________________________________________________________
	//BLOCKING
	public JsonObject salvarConfigs(JsonObject info) throws AppException
	{
		return enviarReceberJson("salvarConfigs", info, "/service/mobile/mobile3.php");
	}

	//________________________________________________________________________________________________
	//BLOCKING
	/** Envia o arquivo de log compactado (multipart, campo "arquivo"); o servidor responde "OK" quando recebeu */
	public String enviarLog(String filePath, String tokenFCM) throws AppException
	{
		String path;
		try
		{
			// The token is URL-encoded so characters such as '+' or '&' cannot break the query
			// string.
			path = "/service/mobile/mobile3.php?cmd=enviarLog&token=" + URLEncoder.encode(tokenFCM, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new AppException(e);
		}
		return enviarPost(path, filePath, new File(filePath).getName(), "ViawebMobile" + System.currentTimeMillis());
	}

	//________________________________________________________________________________________________
	//BLOCKING
	public JsonObject gerenciarAcessos(JsonObject info) throws AppException
	{
		return enviarReceberJson("gerenciarAcessos", info, "/service/mobile/mobile3.php");
	}

	//________________________________________________________________________________________________
	//BLOCKING
	public JsonObject consultarMenuProg(JsonObject info) throws AppException
	{
		return enviarReceberJson("consultarMenuProg", info, "/service/mobile/mobile3.php");
	}

	//________________________________________________________________________________________________
	//BLOCKING
	public JsonObject listarMensagensEventos(JsonObject info) throws AppException
	{
		return enviarReceberJson("listarMensagensEventos", info, "/service/mobile/mobile3.php");
	}

	//________________________________________________________________________________________________
	//BLOCKING
	public JsonObject listarCameras() throws AppException
	{
		// An empty request means the body carries only "cmd".
		return enviarReceberJson("listarCameras", new JsonObject(), "/service/mobile/mobile3.php");
	}

	//________________________________________________________________________________________________
	//BLOCKING
	public void enviarNotificacaoTeste(JsonObject info) throws AppException
	{
		// Only a failure matters here, so the parsed reply is dropped.
		enviarReceberJson("enviarNotificacaoTeste", info, "/service/mobile/mobile3.php");
	}

	//________________________________________________________________________________________________
	//BLOCKING
	public void logoffService(JsonObject info) throws AppException
	{
		// The reply is dropped as well; an "erro" in it still raises AppException.
		enviarReceberJson("logoffService", info, "/service/mobile/mobile3.php");
	}
}
