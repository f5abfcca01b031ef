/*
 * Runs the configuration sync on a background thread named ConfigSync and reports to an activity's
 * callbacks on the UI thread. run works in order: it sends a verification JSON built by Config and
 * processes the reply, reports the first success, uploads cloud data when there is any, runs
 * subclass downloads through outrosDownloads, uploads the log when one is pending, and then
 * finishes. The activity and callbacks are held weakly, and a new activity can adopt the task in
 * their place. The volatile cancelarTarefa flag, checked between steps, stops the run quietly, and
 * deuProblema lets the error callback know whether the previous run also failed.
 */
package torlelor.viawebmobile.config;

import android.content.Context;
import android.os.Build;

import java.lang.ref.WeakReference;

import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.service.ComunicadorSite;
import torlelor.viawebmobile.service.LoginSocialManager;
import torlelor.viawebmobile.util.IAdotavel;
import torlelor.viawebmobile.util.JsonObject;

public abstract class BaseConfigSync implements Runnable, IAdotavel
{
    /**
     * Set when a thread starts and cleared by an error, a cancel check, a missing activity or the
     * final finish. While it is true, sincronizarConfig starts no second thread.
     */
    private boolean sincronizando;
    /**
     * Volatile because cancelar sets it on the caller's thread while run reads it between steps on
     * the sync thread.
     */
    volatile boolean cancelarTarefa;
    /**
     * Set by each error and cleared at each finish, so onConfigSyncError can tell whether the
     * previous run also failed.
     */
    public boolean deuProblema;
    /**
     * Weak references, so the sync thread does not keep a closed activity or its callbacks alive;
     * either may read as null at any time.
     */
    private WeakReference<BaseActivity> activity;
    private WeakReference<ConfigSyncCallbacks> callbacks;
    Log log;
    Config config;
    ComunicadorSite comunicador;
    /** estado atual entre sincronizando ou nao sincronizando */
    public boolean estaSincronizando(){
        return sincronizando;
    }
    /** estrutura para definir os callbacks */
    public interface ConfigSyncCallbacks{
        /** avisar que a primeira fase da sincronizacao acabou com sucesso
         * @param alterou alguma configuracao foi alterada */
        void onConfigSyncSuccess(boolean alterou);
        /** avisar que a sincronizacao deu erro.
         * @param appException excecao que interrompeu a sincronizacao
         * @param problemaRepetido ultima vez que rodou a sincronizacao deu erro tambem */
        void onConfigSyncError(AppException appException, boolean problemaRepetido);
        /** avisar que acabou todas as sincronizacoes
         * @param alterou alguma configuracao foi alterada */
        void onConfigSyncFinish(boolean alterou);
    }
    BaseConfigSync(Log log, Context context){
        this.log = log;
        this.sincronizando = false;
        this.deuProblema = false;
        this.comunicador = new ComunicadorSite(log, context);
        this.cancelarTarefa = false;
    }
    /**
     * Always adopts the caller's activity and callbacks, even while a sync is running, so results
     * go to the newest screen. Only when idle does it store the config and start a thread that
     * executes run. Example: two quick calls start one thread, and the second caller receives the
     * callbacks.
     */
    public void sincronizarConfig(Config config, BaseActivity activity, ConfigSyncCallbacks callbacks){
        this.activity = new WeakReference<>(activity);
        this.callbacks = new WeakReference<>(callbacks);
        activity.registrarAdotavel(this);
        // Clearing the cancel flag lets a run that an older activity cancelled carry on for this
        // new owner.
        if (sincronizando){ cancelarTarefa = false; log.write("Sincronizacao ainda executando, cancelando nova mas adotando callbacks"); return; }
        sincronizando = true;
        this.config = config;
        cancelarTarefa = false;
        Thread th = new Thread(this, "ConfigSync"); th.start(); /* vai ter o this.run() la embaixo */
    }
    /**
     * Points the running task at a new activity and callbacks without starting anything.
     */
    public void adotar(BaseActivity activity, ConfigSyncCallbacks callbacks){
        this.activity = new WeakReference<>(activity);
        this.callbacks = new WeakReference<>(callbacks);
        activity.registrarAdotavel(this);
    }
    /**
     * Only the activity that currently owns the task can cancel it. A call from an older, replaced
     * activity is ignored, so a sync adopted by a new screen keeps going. Cancelling drops both
     * references and asks the communicator to cancel its current request.
     */
    @Override
    public void cancelar(BaseActivity activity){
        BaseActivity atual = (this.activity != null ? this.activity.get() : null);
        if (atual != activity){
            if (atual != null){
                log.write("Config Sync nao sera cancelada pois ja foi adotada por outro callback");
            }
            return;
        }
        log.write("Cancelando ConfigSync");
        cancelarTarefa = true;
        this.activity = null;
        this.callbacks = null;
        comunicador.cancelar();
    }
    /**
     * Runs on the sync thread. Every cancel check ends the run silently, with no callback. A
     * failure in any of the three server calls ends the run through configSyncError, unless the
     * task was cancelled.
     */
    @Override
    public void run(){
        BaseActivity act = (this.activity != null ? this.activity.get() : null);
        // With no live activity there is nothing to report to, so the run stops before any network
        // work.
        if (act == null){
            log.write("Erro: tentando gerarVerificarConfigs mas o activity is null!");
            sincronizando = false;
            return;
        }
        boolean houveAlteracaoVerificar = false;
        JsonObject gerarVerificacao = config.gerarVerificacaoConfig(log, act);
        if (cancelarTarefa) { sincronizando = false; return; }
        log.write("VerificarConfigs gerou %d elementos", gerarVerificacao.length());
        JsonObject retornoVerificacao;
        AppException appException;
        try {
            retornoVerificacao = comunicador.verificarConfigs(gerarVerificacao);
        } catch (AppException e) {
            appException = e;
            sincronizando = false; if (!cancelarTarefa){ configSyncError(appException); } return;
        }
        // The processing result says whether the local configuration changed, and it is reported
        // right away so the screen can show data before the upload.
        houveAlteracaoVerificar = config.processarNovasConfigs(retornoVerificacao, log, act);
        if (cancelarTarefa) { sincronizando = false; return; }
        log.write("Avisando callback de que ja temos dados (%s foi alterado)", houveAlteracaoVerificar ? "algo" : "nada");
        configSyncSuccess(houveAlteracaoVerificar);
        boolean houveAlteracaoSalvar = false;
        // When this returns null, the upload is skipped and houveAlteracaoSalvar stays false.
        JsonObject gerarSalvar = config.gerarJSON(IJsonData.SalvarPara.NUVEM, log, act);
        if (gerarSalvar != null) {
            log.write("SalvarConfig gerou %d elementos", gerarSalvar.length());
            JsonObject retornoSalvar;
            try {
                retornoSalvar = comunicador.salvarConfigs(gerarSalvar);
            } catch (AppException e) {
                appException = e;
                sincronizando = false; if (!cancelarTarefa){ configSyncError(appException); } return;
            }
            houveAlteracaoSalvar = config.processarSalvarConfig(retornoSalvar, log, act);
            if (cancelarTarefa) { sincronizando = false; return; }
        }
        boolean houveAlteracaoDownload = outrosDownloads(act);
        if (cancelarTarefa) { sincronizando = false; return; }
        // The log is sent only when one is pending and an FCM token exists, and the token goes
        // along with the file.
        if (log.envioPendente && config.tokenFCM != null){
            log.write("Iniciando envio da log, Android %s, app versao %s", Build.VERSION.RELEASE, "3.5.2");
            String fcm = config.lerConfigJson(LoginSocialManager.idSocial, log, act.getBaseContext());
            if (fcm != null) { log.write(fcm); }
            String response;
            try {
                response = comunicador.enviarLog(log.logFilePath, config.tokenFCM);
            } catch (AppException e) {
                appException = e;
                sincronizando = false; if (!cancelarTarefa){ configSyncError(appException); } return;
            }
            log.write("Log enviada para a nuvem, retornou %s", response);
            // Only a reply of exactly OK clears the pending flag and turns logging off. Any other
            // reply leaves the log pending for a later run.
            if (response.equals("OK")) {
                log.envioPendente = false;
                log.setEnabled(false, act.getBaseContext());
            }
            if (cancelarTarefa) { sincronizando = false; return; }
        }
        log.write("Avisando callback de que ja acabamos todas as nossas tarefas (%s foi alterado)", (houveAlteracaoVerificar || houveAlteracaoSalvar || houveAlteracaoDownload) ? "algo" : "nada");
        // The finish reports a change if the verify, save or download step changed anything.
        configSyncFinish((houveAlteracaoVerificar || houveAlteracaoSalvar || houveAlteracaoDownload));
    }
    /** avisa o erro no main thread para ja atualizar a tela */
    private void configSyncError(final AppException appException){
        // Clears the running flag and unregisters from the activity before reporting, so a later
        // sincronizarConfig can start a new thread.
        sincronizando = false;
        BaseActivity act = activity != null ? activity.get() : null;
        if (act != null) { act.desregistrarAdotavel(this); }
        ConfigSyncCallbacks cb = callbacks != null ? callbacks.get() : null;
        // The flag is read before it is set, so a first error reports false and a second error
        // with no finish in between reports true.
        final boolean problemaRepetido = deuProblema;
        deuProblema = true;
        final ConfigSyncCallbacks call;
        if (act != null && (call = cb) != null){
            act.runOnUiThread(new Runnable()
            {
                @Override
                public void run(){
                    call.onConfigSyncError(appException, problemaRepetido);
                }
            });
        } else { log.write("Erro: tentando retornar via onConfigSyncError mas activity ou callback is null!"); }
    }
    /** execuntando no main thread para ja atualizar a tela */
    private void configSyncSuccess(boolean houveAlteracao){
        // This success callback does not end the sync: the thread keeps working and the activity
        // stays registered.
        BaseActivity act = activity != null ? activity.get() : null;
        ConfigSyncCallbacks cb = callbacks != null ? callbacks.get() : null;
        final ConfigSyncCallbacks call;
        if (act != null && (call = cb) != null){
            if (houveAlteracao){
                act.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run(){
                        call.onConfigSyncSuccess(true);
                    }
                });
            } else {
                act.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run(){
                        call.onConfigSyncSuccess(false);
                    }
                });
            }
        } else { log.write("Erro: tentando retornar via onConfigSyncSuccess mas activity ou callback is null!"); }
    }
    /** avisa o fim no main thread para ja atualizar a tela */
    private void configSyncFinish(final boolean houveAlteracao){
        // pode ter mais algumas tarefas pendentes
        deuProblema = false;
        // If Config still needs syncing, run is called again on the same thread, and sincronizando
        // stays true meanwhile. The finish callback therefore comes only once nothing is pending.
        if (config.precisaSincronizar()){
            log.write("Ainda temos pendencias para sincronizar: execute novamente");
            run();
            return;
        }
        sincronizando = false;
        BaseActivity act = activity != null ? activity.get() : null;
        if (act != null) { act.desregistrarAdotavel(this); }
        ConfigSyncCallbacks cb = callbacks != null ? callbacks.get() : null;
        final ConfigSyncCallbacks call;
        if (act != null && (call = cb) != null){
            if (houveAlteracao){
                act.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run(){
                        call.onConfigSyncFinish(true);
                    }
                });
            } else {
                act.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run(){
                        call.onConfigSyncFinish(false);
                    }
                });
            }
        } else { log.write("Erro: tentando retornar via onConfigSyncFinish mas activity ou callback is null!"); }
    }
    /** metodo vazio para classes derivadas overridarem com as devidas implementacoes */
    boolean outrosDownloads(Context appContext){
        // Returning true would mark the finish as changed, since this value is ORed into the flag
        // passed to onConfigSyncFinish.
        return false;
    }
}
