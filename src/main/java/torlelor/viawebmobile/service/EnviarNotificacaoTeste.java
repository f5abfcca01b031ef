/*
 * Asks the server to send a test push notification for this installation, running the request on a
 * background thread and reporting to an activity. Each enviarNotificacaoTeste call starts a new
 * worker and records it in worker. ativo lets only that latest worker, while not canceled, deliver
 * a result. The check is repeated on the UI thread, so a cancel that arrives after posting still
 * suppresses the callback. The activity registers the task as cancelable, and the task deregisters
 * itself when it reports.
 */
package torlelor.viawebmobile.service;

import android.content.Context;

import java.lang.ref.WeakReference;

import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.util.ICancelavel;
import torlelor.viawebmobile.util.JsonObject;

//________________________________________________________________________________________________
public class EnviarNotificacaoTeste implements Runnable, ICancelavel {

  public interface EnviarNotificacaoCallbacks {
    public void onEnviarNotificacaoSuccess();
    public void onEnviarNotificacaoError(AppException ex);
  }

  //________________________________________________________________________________________________

  private Log log;
  private InstalacaoData install;
  private Config config;

  private WeakReference<BaseActivity> activity;
  private WeakReference<EnviarNotificacaoCallbacks> callbacks;

  /**
   * Set by cancelar and cleared by each new request; it is read from both the worker and UI
   * threads.
   */
  private volatile boolean cancelarTarefa;
  private volatile Thread worker;
  private ComunicadorSite comunicador;

  //________________________________________________________________________________________________

  public EnviarNotificacaoTeste(Log log, Context appContext) {
    comunicador = new ComunicadorSite(log, appContext);
    this.log = log;

    cancelarTarefa = false;
  }

  //________________________________________________________________________________________________
  public void enviarNotificacaoTeste(InstalacaoData install, Config config, BaseActivity activity, EnviarNotificacaoCallbacks callbacks) {
    this.install = install;
    this.config = config;
    this.activity = new WeakReference<BaseActivity>(activity);
    this.callbacks = new WeakReference<EnviarNotificacaoCallbacks>(callbacks);
    activity.registrarCancelavel(this);

    // Cleared here so that a cancel of an earlier request does not block this one.
    cancelarTarefa = false;

    (worker = new Thread(this, "EnviarNotificacaoTeste")).start();
  }

  @Override
  public void cancelar() {
    log.write("Cancelando EnviarNotificacaoTeste");
    cancelarTarefa = true;
    this.activity = null;
    this.callbacks = null;
    comunicador.cancelar();
  }

  /**
   * For example, after two calls start T1 and then T2, worker is T2; when T1 finishes, ativo(T1)
   * is false and its result is dropped without a callback.
   */
  private boolean ativo(Thread t) {
    return !cancelarTarefa && worker == t;
  }

  //________________________________________________________________________________________________
  public void run() {
    // The request extends the social JSON from config with the FCM token, the installation user
    // and a fixed tempo value.
    JsonObject request = this.config.gerarJSONSocial();
    request.put("token", this.config.tokenFCM);
    request.put("instalacao", this.install.user);
    request.put("tempo", 9);

    log.write("Gerando pedido para EnviarNotificacaoTeste de %s", this.install.user);

    try {
      this.comunicador.enviarNotificacaoTeste(request);
    } catch (AppException ex) {
      if (ativo(Thread.currentThread()))
        this.enviarNotificacaoError(ex);
      return;
    }

    // A success that arrives after a cancel, or after a newer request, is dropped just like an
    // error.
    if (!ativo(Thread.currentThread()))
      return;

    log.write("EnviarNotificacaoTeste retornou ok!");
    this.enviarNotificacaoSuccess();
  }

  //________________________________________________________________________________________________
  private void enviarNotificacaoError(final AppException ex) {
    BaseActivity a = this.activity != null ? this.activity.get() : null;
    if (a != null) {
      // Deregistration happens here even when the UI-side ativo check later suppresses the
      // callback.
      a.desregistrarCancelavel(this);
    }
    final EnviarNotificacaoCallbacks call = this.callbacks != null ? this.callbacks.get() : null;

    if (a != null && call != null) {
      // The worker thread is captured so the check on the UI thread compares against it rather
      // than against the UI thread itself.
      final Thread t = Thread.currentThread();
      a.runOnUiThread(new Runnable() {
        public void run() {
          if (ativo(t))
            call.onEnviarNotificacaoError(ex);
        }
      });
    } else {
      log.write("Erro: tentando retornar via onEnviarNotificacaoError mas activity ou callback is null!");
    }
  }

  /**
   * Same steps as enviarNotificacaoError, posting the success callback instead.
   */
  private void enviarNotificacaoSuccess() {
    BaseActivity a = this.activity != null ? this.activity.get() : null;
    if (a != null) {
      a.desregistrarCancelavel(this);
    }
    final EnviarNotificacaoCallbacks call = this.callbacks != null ? this.callbacks.get() : null;

    if (a != null && call != null) {
      final Thread t = Thread.currentThread();
      a.runOnUiThread(new Runnable() {
        public void run() {
          if (ativo(t))
            call.onEnviarNotificacaoSuccess();
        }
      });
    } else {
      log.write("Erro: tentando retornar via onEnviarNotificacaoSuccess mas activity ou callback is null!");
    }
  }

}
