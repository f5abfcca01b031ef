/*
 * Checks an alarm's cloud registration and then waits for a manual test from it, all on a
 * background thread, and reports each outcome to a callback on the activity's UI thread.
 * getInstance shares one live instance. consultarAlarmeCloud runs the registration query first and
 * then the wait, while aguardarTesteManualCloud goes straight to the wait. A call made while a run
 * is active only rebinds the activity and callbacks, so the running work reports to the new owner.
 * During the wait, a Handler timer counts down 60 seconds and forces a timeout when it reaches
 * zero, and cancelar from the bound activity stops the run.
 */
package torlelor.viawebmobile.service;

import android.content.Context;
import android.os.Handler;

import java.lang.ref.WeakReference;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.util.IAdotavel;
import torlelor.viawebmobile.util.JsonObject;

public class TesteManualCloud implements Runnable, IAdotavel {

	/**
	 * Weak reference, so the instance can be collected once nothing else holds it; getInstance
	 * then builds a fresh one.
	 */
	private static WeakReference<TesteManualCloud> sharedInstanceRef;

	/**
	 * True from the start of a run until a final outcome helper clears it; a second start call
	 * sees it and only adopts the callbacks.
	 */
	private boolean processando;
	private ComunicadorSite comunicador;
	private Log log;

	private String numSerie;
	private Config config;
	private WeakReference<BaseActivity> activity;
	private WeakReference<TesteCloudCallbacks> callbacks;
	/**
	 * Volatile because cancelar and the timer set it on the UI side while the worker thread reads
	 * it between steps.
	 */
	private volatile boolean cancelarTarefa;

	/**
	 * Created lazily by a start method, so it binds to the calling thread's looper; that thread
	 * must have one or Handler construction fails.
	 */
	private Handler timerHandler;
	/**
	 * Seconds left in the wait; set to 60 when the wait starts and decremented once per timer
	 * tick.
	 */
	private int tempoRestante;

	/**
	 * Every outcome is posted through runOnUiThread except onTesteCloudTesteRestante, which the
	 * timer calls directly on the handler's thread.
	 */
	public interface TesteCloudCallbacks {
		void onTesteCloudEnviarTeste();
		void onTesteCloudSuccess(String numeroSerie);
		void onTesteCloudTesteRestante(int segundos);
		void onTesteCloudTimeout();
		void onTesteCloudError(AppException e);
		void onTesteCloudProgramar();
		void onTesteCloudOffline(Long offlineDesde);
	}

	/**
	 * Not synchronized. The log and context are used only when a new instance is built; while a
	 * live instance exists, later arguments are ignored.
	 */
	public static TesteManualCloud getInstance(Log log, Context c) {
		TesteManualCloud s = null;
		if (sharedInstanceRef != null) {
			s = sharedInstanceRef.get();
		}
		if (s == null) {
			s = new TesteManualCloud(log, c);
			sharedInstanceRef = new WeakReference<TesteManualCloud>(s);
		}
		return s;
	}

	private TesteManualCloud(Log log, Context c) {
		this.processando = false;
		this.comunicador = new ComunicadorSite(log, c);
		this.log = log;
		cancelarTarefa = false;
	}

	public boolean estaProcessando() {
		return processando;
	}

	/**
	 * The activity and callbacks are stored and registered before the processando check, so a
	 * duplicate call still takes over result delivery from the running task.
	 */
	public void consultarAlarmeCloud(String numSerie, Config config, BaseActivity activity, TesteCloudCallbacks callbacks) {
		this.activity = new WeakReference<BaseActivity>(activity);
		this.callbacks = new WeakReference<TesteCloudCallbacks>(callbacks);

		activity.registrarAdotavel(this);

		if (processando) {
			log.write("TesteManualCloud ainda executando, cancelando novo mas adotando callbacks");
			return;
		}

		processando = true;

		this.numSerie = numSerie;
		this.config = config;
		if (timerHandler == null) {
			timerHandler = new Handler();
		}
		// Clears a cancel left over from an earlier run so the new thread is not stopped at its
		// first check.
		cancelarTarefa = false;
		new Thread(this, "TesteManualCloud").start();
	}


	/**
	 * Same as consultarAlarmeCloud, but config is set to null, which makes run skip the
	 * registration query and start waiting for the test at once.
	 */
	public void aguardarTesteManualCloud(String numSerie, BaseActivity activity, TesteCloudCallbacks callbacks) {
		this.activity = new WeakReference<BaseActivity>(activity);
		this.callbacks = new WeakReference<TesteCloudCallbacks>(callbacks);

		activity.registrarAdotavel(this);

		if (processando) {
			log.write("TesteManualCloud ainda executando, cancelando novo mas adotando callbacks");
			return;
		}

		processando = true;

		this.numSerie = numSerie;
		this.config = null;
		if (timerHandler == null) {
			timerHandler = new Handler();
		}
		cancelarTarefa = false;
		new Thread(this, "TesteManualCloud").start();
	}

	/**
	 * Rebinds delivery to a new activity and callback without starting or restarting any work.
	 */
	public void adotar(BaseActivity activity, TesteCloudCallbacks callbacks) {
		this.activity = new WeakReference<BaseActivity>(activity);
		this.callbacks = new WeakReference<TesteCloudCallbacks>(callbacks);

		activity.registrarAdotavel(this);
	}

	/**
	 * Acts only when the caller is the activity currently bound. For example, A starts, B adopts,
	 * then cancelar(A) finds B, logs and returns. If the bound activity was already collected, the
	 * call returns without cancelling.
	 */
	@Override
	public void cancelar(BaseActivity activity) {
		BaseActivity a = null;
		if (this.activity != null) {
			a = this.activity.get();
		}
		if (a != activity) {
			if (a != null) {
				log.write("TesteManualCloud nao sera cancelado pois ja foi adotado por outro callback");
			}
			return;
		}


		log.write("Cancelando TesteManualCloud");
		cancelarTarefa = true;
		this.activity = null;
		this.callbacks = null;
		comunicador.cancelar(); // cancelar a execucao que estiver ocorrendo
	}

	public void run() {
		if (config != null) {
			JsonObject json = config.gerarJSONSocial();
			json.put("numSerie", numSerie);
			json.put("incluirOffline", true);
			// Checked after building the request and before the network call, so a cancel made
			// meanwhile costs no request.
			if (cancelarTarefa) {
				processando = false;
				return;
			}
			int quantidadeElementos = json.length();
			log.write("VerificarAlarmeCloud gerou %d elementos", quantidadeElementos);
			JsonObject resposta = null;
			try {
				// Cancelling aborts this call with an exception; the cancelarTarefa check below
				// then suppresses the error callback.
				resposta = comunicador.verificarRegistroCloud(json);
			} catch (AppException e) {
				if (!cancelarTarefa) {
					testeCloudError(e);
				}
				processando = false;
				return;
			}
			// Codes: 3 means offline, 2 means registered and linked (success), 0 means not
			// registered (programar). Any other value means registered but not linked, and falls
			// through to the manual test wait.
			Integer codigo = resposta.getInteger("resposta");
			if (codigo == null) {
				log.write("Erro: json retornado nao tem campo resposta!");
				testeCloudError(new AppException(R.string.Resposta_do_servidor_invalida));
				return;
			}
			if (codigo == 3) {
				Long offlineDesde = resposta.getLong("dataOffline");
				if (offlineDesde != null) {
					log.write("Alarme %s offline no cloud desde %d", numSerie, offlineDesde);
				} else {
					log.write("Alarme %s offline no cloud", numSerie);
				}
				testeCloudOffline(offlineDesde);
				return;
			} else if (codigo == 2) {
				log.write("Alarme %s ja cadastrado no cloud e ja adicionado ao login social!", numSerie);
				testeCloudSuccess();
				return;
			} else if (codigo == 0) {
				log.write("Alarme %s nao cadastrado no cloud", numSerie);
				testeCloudProgramar();
				return;
			}else {
				if (cancelarTarefa) {
					processando = false;
					return;
				}
				log.write("Alarme %s cadastrado no cloud mas nao no login social", numSerie);
			}
		}

		// Second phase, waiting for the manual test; reached directly when config is null.
		testeCloudEnviarTeste();
		tempoRestante = 60;
		if (timerHandler != null) {
		 	// The first tick comes after 3 s and later ticks every second, reporting 59 down to 0.
		 	// The tick after that, at about 63 s, forces a timeout, before the 70 s communicator
		 	// timeout below.
		 	timerHandler.postDelayed(new TesteCloudTimer(this), 3000);
		}
		JsonObject teste = new JsonObject();
		teste.put("numSerie", numSerie);
		JsonObject resposta = null;
		try {
			comunicador.setTimeout(70000);
			resposta = comunicador.aguardarTesteManual(teste);
		} catch (AppException e) {
			if (!cancelarTarefa) {
				testeCloudError(e);
			}
			processando = false;
			return;
		}
		Integer codigo = resposta.getInteger("resposta");
		if (codigo == null) {
			log.write("Erro: json retornado nao tem campo resposta!");
			testeCloudError(new AppException(R.string.Resposta_do_servidor_invalida));
			return;
		}
		// 0 means the alarm sent no test; any other value is treated as received.
		if (codigo == 0) {
			log.write("Teste manual de %s nao enviado", numSerie);
			testeCloudTimeout();
		} else {
			log.write("Teste manual de %s recebido ok!", numSerie);
			testeCloudSuccess();
		}
	}

	/**
	 * Each outcome helper clears processando, unregisters from the activity and posts to the UI
	 * thread. If the activity or callback was cleared or collected, it only logs and nothing is
	 * delivered.
	 */
	private void testeCloudError(final AppException erro) {
		processando = false;
		BaseActivity atividade = null;
		if (this.activity != null) {
			atividade = this.activity.get();
		}
		if (atividade != null) {
			atividade.desregistrarAdotavel(this);
		}
		TesteCloudCallbacks callbacks = null;
		if (this.callbacks != null) {
			callbacks = this.callbacks.get();
		}
		if (atividade != null && callbacks != null) {
			final TesteCloudCallbacks call = callbacks;
			atividade.runOnUiThread(new Runnable() {
				public void run() {
					call.onTesteCloudError(erro);
				}
			});
		} else {
			log.write("Erro: tentando retornar via onTesteCloudError mas activity ou callback is null!");
		}
	}

	private void testeCloudProgramar() {
		processando = false;
		BaseActivity atividade = null;
		if (this.activity != null) {
			atividade = this.activity.get();
		}
		if (atividade != null) {
			atividade.desregistrarAdotavel(this);
		}
		TesteCloudCallbacks callbacks = null;
		if (this.callbacks != null) {
			callbacks = this.callbacks.get();
		}
		if (atividade != null && callbacks != null) {
			final TesteCloudCallbacks call = callbacks;
			atividade.runOnUiThread(new Runnable() {
				public void run() {
					call.onTesteCloudProgramar();
				}
			});
		} else {
			log.write("Erro: tentando retornar via onTesteCloudProgramar mas activity ou callback is null!");
		}
	}

	private void testeCloudOffline(final Long offlineDesde) {
		processando = false;
		BaseActivity atividade = null;
		if (this.activity != null) {
			atividade = this.activity.get();
		}
		if (atividade != null) {
			atividade.desregistrarAdotavel(this);
		}
		TesteCloudCallbacks callbacks = null;
		if (this.callbacks != null) {
			callbacks = this.callbacks.get();
		}
		if (atividade != null && callbacks != null) {
			final TesteCloudCallbacks call = callbacks;
			atividade.runOnUiThread(new Runnable() {
				public void run() {
					call.onTesteCloudOffline(offlineDesde);
				}
			});
		} else {
			log.write("Erro: tentando retornar via onTesteCloudOffline mas activity ou callback is null!");
		}
	}

	/**
	 * Unlike the other helpers, it leaves processando set and stays registered, because the run
	 * continues into the wait.
	 */
	private void testeCloudEnviarTeste() {
		BaseActivity atividade = null;
		if (this.activity != null) {
			atividade = this.activity.get();
		}
		TesteCloudCallbacks callbacks = null;
		if (this.callbacks != null) {
			callbacks = this.callbacks.get();
		}
		if (atividade != null && callbacks != null) {
			final TesteCloudCallbacks call = callbacks;
			atividade.runOnUiThread(new Runnable() {
				public void run() {
					call.onTesteCloudEnviarTeste();
				}
			});
		} else {
			log.write("Erro: tentando retornar via onTesteCloudEnviarTeste mas activity ou callback is null!");
		}
	}

	private void testeCloudTimeout() {
		processando = false;
		BaseActivity atividade = null;
		if (this.activity != null) {
			atividade = this.activity.get();
		}
		if (atividade != null) {
			atividade.desregistrarAdotavel(this);
		}
		TesteCloudCallbacks callbacks = null;
		if (this.callbacks != null) {
			callbacks = this.callbacks.get();
		}
		if (atividade != null && callbacks != null) {
			final TesteCloudCallbacks call = callbacks;
			atividade.runOnUiThread(new Runnable() {
				public void run() {
					call.onTesteCloudTimeout();
				}
			});
		} else {
			log.write("Erro: tentando retornar via onTesteCloudTimeout mas activity ou callback is null!");
		}
	}

	private void testeCloudSuccess() {
		processando = false;
		BaseActivity atividade = null;
		if (this.activity != null) {
			atividade = this.activity.get();
		}
		if (atividade != null) {
			atividade.desregistrarAdotavel(this);
		}
		TesteCloudCallbacks callbacks = null;
		if (this.callbacks != null) {
			callbacks = this.callbacks.get();
		}
		// Copied to a final local because the posted Runnable runs later, and a new run may
		// already have replaced the field by then.
		final String numSerie = this.numSerie;
		if (atividade != null && callbacks != null) {
			final TesteCloudCallbacks call = callbacks;
			atividade.runOnUiThread(new Runnable() {
				public void run() {
					call.onTesteCloudSuccess(numSerie);
				}
			});
		} else {
			log.write("Erro: tentando retornar via onTesteCloudSuccess mas activity ou callback is null!");
		}
	}

	/**
	 * Static class holding a strong reference that it nulls when it stops, so a stale posting
	 * exits at the first check.
	 */
	private static class TesteCloudTimer implements Runnable {
		private TesteManualCloud testeManualCloud;
		TesteCloudTimer(TesteManualCloud testeManualCloud) {
			this.testeManualCloud = testeManualCloud;
		}
		public void run() {
			// Once a final outcome has cleared processando, the countdown stops without reposting.
			if (testeManualCloud == null || !testeManualCloud.processando) return;
			if (testeManualCloud.cancelarTarefa) {
				if (testeManualCloud.timerHandler != null) {
					testeManualCloud.timerHandler.removeCallbacks(this);
				}
				testeManualCloud = null;
				return;
			}
			// Countdown expired. The timeout is reported first because testeCloudTimeout reads
			// activity and callbacks, which are cleared right after; cancelling the communicator
			// then unblocks the worker, whose error is suppressed by cancelarTarefa.
			if (testeManualCloud.tempoRestante <= 0) {
				testeManualCloud.testeCloudTimeout();
				testeManualCloud.cancelarTarefa = true;
				testeManualCloud.activity = null;
				testeManualCloud.callbacks = null;
				testeManualCloud.comunicador.cancelar(); // cancelar a execucao que estiver ocorrendo
				if (testeManualCloud.timerHandler != null) {
					testeManualCloud.timerHandler.removeCallbacks(this);
				}
				testeManualCloud = null;
				return;
			}
			testeManualCloud.tempoRestante--;
			TesteCloudCallbacks callback = null;
			if (testeManualCloud.callbacks != null) {
				callback = testeManualCloud.callbacks.get();
			}
			// The callbacks were cleared by a cancel or collected, so ticking stops.
			if (callback == null) {
				if (testeManualCloud.timerHandler != null) {
					testeManualCloud.timerHandler.removeCallbacks(this);
				}
				testeManualCloud = null;
				return;
			}
			// Runs on the handler's thread, not through runOnUiThread like the other callbacks.
			callback.onTesteCloudTesteRestante(testeManualCloud.tempoRestante);
			if (testeManualCloud.timerHandler != null) {
				testeManualCloud.timerHandler.postDelayed(this, 1000);
			}
		}
	}
}
