/*
 * Fetches new cloud messages and event descriptions for one installation on a background thread,
 * merges them into the installation's message store and event database, and reports back through
 * callbacks on the UI thread. listarMensagensEventos stores the request inputs, registers the task
 * with the activity as cancellable and starts a thread. run builds the request from Config, calls
 * the site, applies the results and then signals success or error. cancelar clears the activity
 * and callbacks, so after it no callback fires and the disk saves that need the activity's context
 * are skipped. Each call starts its own thread and overwrites the fields of this object.
 */
package torlelor.viawebmobile.service;

import android.content.Context;

import java.lang.ref.WeakReference;

import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.database.CodMsgDataBaseSyncCloud;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.util.ICancelavel;
import torlelor.viawebmobile.util.JsonArray;
import torlelor.viawebmobile.util.JsonObject;

public class ListarMensagensNaNuvem implements Runnable, ICancelavel {
	private ComunicadorSite comunicador;
	private WeakReference<BaseActivity> activity;
	private WeakReference<ListarMensagensCallbacks> callbacks;
	private volatile boolean cancelarTarefa;
	private InstalacaoData install;
	private Config config;
	private int ultimaMensagem;
	private Log log;
	
	public ListarMensagensNaNuvem(Log log, Context context) {
		comunicador = new ComunicadorSite(log, context);
		this.log = log;
		cancelarTarefa = false;
	}
	
	/**
	 * ultimaMensagem is a local message ID, or -1 to ask without a starting point.
	 */
	public void listarMensagensEventos(
			InstalacaoData instalacaoData,
			int ultimaMensagem,
			Config config,
			BaseActivity activity,
			ListarMensagensNaNuvem.ListarMensagensCallbacks callbacks
	) {
		this.install = instalacaoData;
		this.ultimaMensagem = ultimaMensagem;
		this.config = config;
		this.activity = new WeakReference<>(activity);
		this.callbacks = new WeakReference<>(callbacks);
		activity.registrarCancelavel(this);
		cancelarTarefa = false;
		Thread thread = new Thread(this, "ListarMensagens");
		thread.start();
	}
	
	// Cancelavel
	@Override
	public void cancelar() {
		log.write("Cancelando ListarMensagens");
		cancelarTarefa = true;
		activity = null;
		callbacks = null;
		comunicador.cancelar();
	}
	
	@Override
	public void run() {
		JsonObject json = config.gerarJSONSocial();
		
		json.put("token", config.tokenFCM);
		json.put("instalacao", install.user);
		json.put("linguagem", config.linguagem);
		json.put("versaoEventoDesc", config.versaoEventoDesc);
		// With a local ID of -42 the request carries 42; with -1 the field is left out.
		if(ultimaMensagem != -1)
			// O ID e enviado com o sinal invertido em relacao ao ID local
			json.put("ultimaMensagem", -ultimaMensagem);
		log.write("Gerando consulta para ListarMensagensNaNuvem %s a partir do ID %d",
				install.user, ultimaMensagem);
		JsonObject jsonRetorno;
		
		try {
			jsonRetorno = comunicador.listarMensagensEventos(json);
		} catch(AppException appEx) {
			if(!cancelarTarefa)
				listarMensagensError(appEx);
			return;
		}
		
		// Cancellation is checked only after the network call returns; a cancel after this point
		// just clears activity, so later saves and callbacks are skipped while the in-memory merge
		// still runs.
		if(cancelarTarefa)
			return;
		
		JsonArray array = jsonRetorno.getArray("mensagens");
		
		if(array != null) {
			log.write("ListarMensagensNaNuvem retornou %d mensagens!", array.length());
			// Items are applied from last to first. Each server idMensagem is negated to get the
			// local key, so 42 is stored under -42, matching the inversion in the request, and the
			// entry from obterCriar is reloaded from the item JSON.
			for(int i = array.length() - 1; i >= 0; i--) {
				JsonObject jItem = array.getObjectAt(i);
				Integer idMensagem = jItem != null ? jItem.getInteger("idMensagem") : null;
				
				if(idMensagem != null)
					install.mensagens.obterCriar(idMensagem * (-1)).reloadJSON(jItem, install, log, true);
			}
			
			WeakReference<BaseActivity> refAtividade = activity;
			BaseActivity btAtividade = refAtividade != null? refAtividade.get() : null;

			// Config is saved only while the activity is still reachable, since its context is
			// needed for the write.
			if (null != btAtividade)
				config.salvarEmDisco(log,btAtividade.getBaseContext());
		}
		else
			log.write("ListarMensagensNaNuvem retornou nenhuma mensagem");
		
		JsonArray eventoDesc = jsonRetorno.getArray("eventoDesc");
		if (null != eventoDesc){
			
			Integer versaoEventoDesc = jsonRetorno.getInteger("versaoEventoDesc");
			// A missing version in the response resets the stored version to 0.
			config.versaoEventoDesc = versaoEventoDesc != null ? versaoEventoDesc : 0;

			BaseActivity btMiniAtividade = activity != null? activity.get() : null;

			if (null != btMiniAtividade) {

				config.salvarEmDisco(log, btMiniAtividade.getBaseContext());

				// The event database is created lazily on first use, with the activity's context.
				if(install.codMsgDataBase == null) {
					install.codMsgDataBase = new CodMsgDataBaseSyncCloud(btMiniAtividade.getBaseContext());
				}
				install.codMsgDataBase.saveEventoDesc(eventoDesc);
			}
		}
		
		listarMensagensSuccess();
	}
	
	private void listarMensagensError(final AppException appEx) {
		BaseActivity activity = this.activity != null ?
				this.activity.get() :
				null;
		
		if(activity != null)
			activity.desregistrarCancelavel(this);
		
		final ListarMensagensNaNuvem.ListarMensagensCallbacks callbacks = this.callbacks != null ?
				this.callbacks.get() :
				null;
		
		// If the activity or callbacks are gone, the error is only logged.
		if(activity != null && callbacks != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callbacks.onListarMensagensError(appEx);
				}
			});
		else
			log
					.write("Erro: tentando retornar via onListarMensagensError " +
							"mas activity ou callback is null!");
	}
	
	private void listarMensagensSuccess() {
		BaseActivity activity = this.activity != null ?
				this.activity.get() :
				null;

		if(activity != null)
			activity.desregistrarCancelavel(this);

		final ListarMensagensNaNuvem.ListarMensagensCallbacks callbacks = this.callbacks != null ?
				this.callbacks.get() :
				null;

		// Without a live activity and callbacks only a log line is written; the merged messages
		// stay in the installation's store.
		if(activity != null && callbacks != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callbacks.onListarMensagensSuccess();
				}
			});
		else
			log
					.write("Erro: tentando retornar via onListarMensagensSuccess " +
							"mas activity ou callback is null!");
	}
	
	// ListarMensagensCallbacks
	public static interface ListarMensagensCallbacks {
		public void onListarMensagensError(final AppException appEx);
		public void onListarMensagensSuccess();
	}
}
