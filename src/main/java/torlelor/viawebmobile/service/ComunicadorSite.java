/*
 * Sends mobile-service requests to one fixed site host, with the JSON exchange itself done by the
 * base class. Each public method passes the caller's JSON and a command name to the same endpoint,
 * returns the decoded reply as is, and lets any AppException propagate to the caller.
 */
package torlelor.viawebmobile.service;

import android.content.Context;

import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.JsonObject;

//________________________________________________________________________________________________
/** Faz a comunicação dos comandos com o site */
public class ComunicadorSite extends BaseComunicadorSite
{
	//________________________________________________________________________________________________
	public ComunicadorSite(Log log, Context appContext)
	{
		super("www.service-host.example", log, appContext);
	}

	//________________________________________________________________________________________________
	//BLOCKING
	public JsonObject verificarRegistroCloud(JsonObject info) throws AppException
	{
		// Only the command name differs from aguardarTesteManual; both target the same endpoint.
		final JsonObject response = enviarReceberJson("verificarRegistroCloud", info, "/service/mobile/mobile3.php");
		
		return response;
	}
	
	//________________________________________________________________________________________________
	//BLOCKING
	public JsonObject aguardarTesteManual(JsonObject info) throws AppException
	{
		final JsonObject response = enviarReceberJson("aguardarTesteManual", info, "/service/mobile/mobile3.php");
		return response;
	}
	
}
