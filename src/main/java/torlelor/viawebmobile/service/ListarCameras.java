/*
 * Loads the camera brand and model catalogue from the site on a background thread and caches it as
 * a map from brand to model list, shared through one weakly held instance. verificarListaCameras
 * either starts the load or, if one is already running, only swaps in the caller's activity and
 * callbacks. run fetches and parses the list, then reports through the callbacks on the UI thread.
 * The processando flag keeps to one worker thread at a time, and cancelar stops delivery only for
 * the activity that last adopted the task.
 */
package torlelor.viawebmobile.service;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.util.IAdotavel;
import torlelor.viawebmobile.util.JsonArray;
import torlelor.viawebmobile.util.JsonObject;

public class ListarCameras implements Runnable, IAdotavel {
	private boolean processando = false;
	private ComunicadorSite comunicador;
	private WeakReference<BaseActivity> activity;
	private WeakReference<ListarCamerasCallbacks> callbacks;
	/**
	 * Written from the UI thread by cancelar and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelarTarefa;
	/**
	 * Replaced as a whole map at the end of run rather than edited in place, so readers see either
	 * the old or the new catalogue; getMarcas and getModelos return null until a load has
	 * succeeded.
	 */
	private volatile Map<String, ArrayList<String>> cameras;
	private Log log;
	/**
	 * Held weakly, so once no caller keeps the instance it can be collected, and the next
	 * getInstance builds a new one with an empty cache.
	 */
	private static WeakReference<ListarCameras> sharedInstanceRef;
	
	static public ListarCameras getInstance(Log log, Context context) {
		ListarCameras sharedInstance = sharedInstanceRef != null ?
				sharedInstanceRef.get() : null;
		
		if(sharedInstance == null) {
			sharedInstance = new ListarCameras(log, context);
			sharedInstanceRef = new WeakReference<>(sharedInstance);
		}
		
		return sharedInstance;
	}
	
	private ListarCameras(Log log,Context context) {
		this.comunicador = new ComunicadorSite(log, context);
		this.log = log;
		cancelarTarefa = false;
	}
	
	public Set<String> getMarcas() {
		return cameras != null ? cameras.keySet() : null;
	}
	
	public ArrayList<String> getModelos(String marca) {
		return marca != null && cameras != null ?
				cameras.get(marca) : null;
	}
	
	/**
	 * Returns true when the caller's callbacks will be called, whether a new thread was started or
	 * a running one was adopted. Returns false when a list is cached and reload is false, so the
	 * caller must read the cache itself.
	 */
	public boolean verificarListaCameras(boolean reload,
			BaseActivity activity,
			ListarCamerasCallbacks callbacks) {
		boolean retornoUtilizado = true;
		
		if(cameras == null || reload) {
			// Overwriting these even while a load is running is what lets a new activity adopt the
			// pending result.
			this.activity = new WeakReference<>(activity);
			this.callbacks = new WeakReference<>(callbacks);
			activity.registrarAdotavel(this);
			if(!processando) {
				processando = true;
				cancelarTarefa = false;
				Thread thread = new Thread(this,"ListarCameras");
				thread.start();
			} else
				log.write("ListarCameras ainda executando, cancelando novo mas adotando callbacks");
		} else {
			log.write("ListarCameras ja tem lista de cameras, nao precisa executar novamente");
			retornoUtilizado = false;
		}
		
		return retornoUtilizado;
	}
	
	// IAdotavel
	@Override
	public void cancelar(BaseActivity baseActivity) {
		BaseActivity activity = this.activity != null ?
				this.activity.get() : null;
		
		// Skips the cancel when another activity has adopted the task since, so that activity
		// still gets its result; it also returns quietly when the reference is null or cleared.
		if(activity != baseActivity) {
			if(activity != null)
				log.write("ListarCameras nao sera cancelado pois ja foi adotado por outro callback");
			return;
		}
		
		log.write("Cancelando ListarCameras");
		cancelarTarefa = true;
		this.activity = null;
		this.callbacks = null;
		comunicador.cancelar();
	}
	
	@Override
	public void run() {
		log.write("Gerando consulta para ListarCameras");
		
		JsonObject json;
		
		try {
			json = comunicador.listarCameras();
		} catch(AppException appEx) {
			// Errors after a cancel are dropped, but processando is reset on every exit path so a
			// later call can start a new thread.
			if(!cancelarTarefa)
				listarCamerasError(appEx);
			processando = false;
			return;
		}
		
		if(cancelarTarefa) {
			processando = false;
			return;
		}
		
		Map<String, ArrayList<String>> novasCameras = new HashMap<>();
		JsonArray jsonCameras = json.getArray("cameras");
		
		if(jsonCameras != null) {
			// Inverter a lista
			log.write("ListarCameras retornou %d cameras!",
					jsonCameras.length());
			// Brands are read from the end, so when a brand appears twice the earlier JSON entry
			// is written last and replaces the later one in the map.
			for(int i = jsonCameras.length() - 1; i >= 0; i--) {
				JsonObject cam = jsonCameras.getObjectAt(i);
				String marca = cam != null ? cam.getString("marca") : null;
				JsonArray cams = cam != null ?
						cam.getArray("modelos") :
						null;
				
				if(marca != null && cams != null) {
					// Models are also read from last to first, so ["A","B","C"] is stored as
					// ["C","B","A"], and null names are skipped.
					ArrayList<String> listaCameras = new ArrayList<>();
					//Inverter lista
					for(int j = cams.length() - 1; j >= 0; j--) {
						String nome = cams.getStringAt(j);
						
						if(nome != null)
							listaCameras.add(nome);
					}
					
					novasCameras.put(marca, listaCameras);
				}
			}
		} else
			log.write("ListarCameras retornou nenhuma camera");
		
		cameras = novasCameras;
		listarCamerasSuccess();
	}
	
	private void listarCamerasError(AppException appEx) {
		processando = false;
		BaseActivity activity = this.activity != null ?
				this.activity.get() :
				null;
		if(activity != null)
			activity.desregistrarAdotavel(this);
		ListarCamerasCallbacks callbacks = this.callbacks != null ?
				this.callbacks.get() :
				null;
		
		// If the activity or callbacks were collected or cleared by cancelar, the error is only
		// logged.
		if(activity != null && callbacks != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callbacks.onListarCamerasError(appEx);
				}
			});
		else
			log.write(
					"Erro: tentando retornar via onListarMensagensError " +
						"mas activity ou callback is null!"
			);
	}
	
	private void listarCamerasSuccess() {
		processando = false;
		BaseActivity activity = this.activity != null ?
				this.activity.get() :
				null;
		if(activity != null)
			activity.desregistrarAdotavel(this);
		ListarCamerasCallbacks callbacks = this.callbacks != null ?
				this.callbacks.get() :
				null;
		
		// Without a live activity and callbacks only a log line is written, but the new list stays
		// cached in cameras for later calls.
		if(activity != null && callbacks != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callbacks.onListarCamerasSuccess();
				}
			});
		else
			log.write(
					"Erro: tentando retornar via onListarMensagensSuccess " +
						"mas activity ou callback is null!"
			);
	}


	//Interface
	public static interface ListarCamerasCallbacks {
		public void onListarCamerasError(final AppException appEx);
		public void onListarCamerasSuccess();
	}
}
