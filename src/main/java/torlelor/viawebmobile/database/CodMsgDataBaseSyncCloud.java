/*
 * Keeps event-code descriptions in a process-wide map, filled lazily from a JSON file in the app's
 * files directory and replaced whenever a new array is saved. saveEventoDesc writes the array to
 * the file and rebuilds the map from it. getStringMensagem builds the map from the file on first
 * use, then looks codes up in it. Both lock on the class object because the map is static and
 * shared by every instance.
 */
package torlelor.viawebmobile.database;

import android.content.Context;

import org.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

import torlelor.viawebmobile.util.JsonArray;
import torlelor.viawebmobile.util.JsonObject;

//________________________________________________________________________________________________
/**
 * Descricoes dos codigos de evento vindas da nuvem (listarMensagensEventos), guardadas em
 * files/eventoDesc.json. Cada elemento: {"codEvento":"XXXX","descricao":"template com %p %z %u %s %d"}.
 * Um arquivo so para todas as instalacoes, como config.versaoEventoDesc.
 */
public class CodMsgDataBaseSyncCloud
{
	/**
	 * Null until the first save or lookup in this process; afterwards it maps upper-cased codes to
	 * their templates.
	 */
	private static HashMap<String, String> descricoes;

	private File arquivo;

	//________________________________________________________________________________________________
	public CodMsgDataBaseSyncCloud(Context context)
	{
		arquivo = new File(context.getFilesDir(), "eventoDesc.json");
	}

	//________________________________________________________________________________________________
	public void saveEventoDesc(JsonArray eventoDesc)
	{
		synchronized (CodMsgDataBaseSyncCloud.class)
		{
			try (FileOutputStream out = new FileOutputStream(arquivo))
			{
				out.write(eventoDesc.toString().getBytes("UTF-8"));
			}
			catch (Exception e)
			{
			}
			// The map is built from the array passed in, not reread from the file, so lookups in
			// this process get the new data even if the write failed.
			descricoes = carregar(eventoDesc);
		}
	}

	//________________________________________________________________________________________________
	public String getStringMensagem(String code)
	{
		synchronized (CodMsgDataBaseSyncCloud.class)
		{
			if (descricoes == null)
				descricoes = carregar(lerArquivo());
			// Keys were upper-cased when stored and the lookup is not, so "e130" does not find
			// "E130".
			return descricoes.get(code);
		}
	}

	//________________________________________________________________________________________________
	private JsonArray lerArquivo()
	{
		try (FileInputStream in = new FileInputStream(arquivo))
		{
			byte[] dados = new byte[(int) arquivo.length()];
			int lidos = 0;
			while (lidos < dados.length)
			{
				// read may return fewer bytes than asked, so the loop continues until the buffer
				// is full or the stream ends early.
				int n = in.read(dados, lidos, dados.length - lidos);
				if (n < 0)
					break;
				lidos += n;
			}
			return new JsonArray(new JSONArray(new String(dados, 0, lidos, "UTF-8")));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static HashMap<String, String> carregar(JsonArray eventoDesc)
	{
		HashMap<String, String> mapa = new HashMap<>();
		// A null array counts as zero items and yields an empty map.
		int count = (eventoDesc != null) ? eventoDesc.length() : 0;
		for (int i = 0; i < count; i++)
		{
			JsonObject item = eventoDesc.getObjectAt(i);
			String codEvento = (item != null) ? item.getString("codEvento") : null;
			String descricao = (item != null) ? item.getString("descricao") : null;
			// Items lacking either field are skipped; codes that repeat after upper-casing keep
			// the last description.
			if (codEvento != null && descricao != null)
				mapa.put(codEvento.toUpperCase(), descricao);
		}
		return mapa;
	}
}
