/*
 * Keeps the loaded configuration synchronized with the server and shows progress by swapping the
 * refresh menu item for a spinning view. A sync is considered whenever a config loads, the screen
 * restarts or the internet comes back, and iniciarSincronizacao either starts one or adopts the
 * shared ConfigSync taken from memoryStorage. Sync callbacks report per-installation errors and
 * stop the spinner. On an expired login, they compare the device and server clocks to choose
 * between a clock warning and reopening the login window. Alerts that end in a logout use
 * AlertaComLogout, which carries it out in InicioActivity.
 */
package torlelor.viawebmobile.gui;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import java.lang.ref.WeakReference;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.BaseConfigSync;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.ConfigSync;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.inicio.InicioActivity;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.service.LoginSocialManager;

// Classe base de sincronizacao de configuracoes
public abstract class BaseSyncActivity extends BaseAppActivity implements BaseConfigSync.ConfigSyncCallbacks {

    /**
     * Null when the menu was not shown, which makes both spinner methods do nothing.
     */
    private MenuItem refreshMenuItem;
    private AlertaComLogout alertaComLogout;
    private ConfigSync configSync;
    /**
     * When true, the refresh item keeps spinning even with no sync running.
     */
    private boolean extraRefresh = false;

    protected ConfigSync getConfigSync() {
        // Fetched once and cached; because it comes from memoryStorage, a sync started on one
        // screen can be adopted by another.
        if (configSync == null) {
            configSync = memoryStorage.getConfigSync(log, super.getBaseContext());
        }
        return configSync;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean shouldShow = super.onCreateOptionsMenu(menu);
        if (shouldShow) {
            refreshMenuItem = menu.findItem(R.id.item_refresh);
        }
        return shouldShow;
    }


    @Override
    protected void onLoadedConfig(Config config) {
        super.onLoadedConfig(config);
        // Never forced here: a sync runs only if the config needs one and the internet is
        // reachable.
        iniciarSincronizacao(config, false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Config config = memoryStorage.getConfig();
        if (config != null) {
            log.write("Retornando para tela %s, iniciando sincronizacao se necessario", super.getTitle());
            iniciarSincronizacao(config, false);
        }
        else {
            log.write("Retornando para tela %s para sincronizar, mas ERRO config retornado pelo memoryStorage is null!!", super.getTitle());
        }
    }

    protected void setExtraRefresh(boolean enable) {
        // Mantem o refresh do menu girando mesmo sem sincronizacao em andamento
        extraRefresh = enable;
        // Without the menu item there is nothing to update; otherwise the spinner is redrawn from
        // the current sync state, and mostrarRefreshGirando adds extraRefresh on top of it.
        if (refreshMenuItem != null) {
            boolean deveMostrarAnimado = getConfigSync().estaSincronizando();
            mostrarRefreshGirando(deveMostrarAnimado);
        }
    }

    protected void mostrarRefreshGirando(boolean esconderSomenteAposRodarIntacto) {
        if (refreshMenuItem == null) {
            return;
        }
        // The item spins if either the caller asks or extraRefresh is set. For example,
        // onConfigSyncFinish passes false, yet the spinner stays while extraRefresh is true.
        if (esconderSomenteAposRodarIntacto || extraRefresh) {
            refreshMenuItem.setActionView(R.layout.refresh_progressbar);
        }
        else {
            refreshMenuItem.setActionView(null);
        }
    }

    public boolean iniciarSincronizacao(Config config, boolean forcarSync) {
        boolean manterRefreshGirando;
        ConfigSync configSync = getConfigSync();
        // && binds tighter than ||, so a forced sync runs even offline, while an unforced one
        // needs both a pending sync and a connection; config is dereferenced here only when
        // forcarSync is false.
        if (forcarSync || config.precisaSincronizar() && reachability.temConexaoInternet()) {
            configSync.sincronizarConfig(config, this, this);
            manterRefreshGirando = true;
        }
        else {
            log.write("Nao precisa executar sincronizacao, vamos apenas adota-la");
            // adotar lets this screen receive the callbacks of a sync that may already be running,
            // and the spinner follows whether one is.
            configSync.adotar(this, this);
            manterRefreshGirando = configSync.estaSincronizando();
        }
        mostrarRefreshGirando(manterRefreshGirando);
        // True means a sync was started or is still running.
        return manterRefreshGirando;
    }

    @Override
    protected void onAppFinish() {
        super.onAppFinish();
        Config config = memoryStorage.getConfig();
        if (config != null) {
            // Marks the config through marcarSincronizacaoPendente when the app finishes; nothing
            // happens when no config is in memory.
            config.marcarSincronizacaoPendente();
        }
    }

    @Override
    public void onInternetConnectionChanged(boolean connected) {
        super.onInternetConnectionChanged(connected);
        // Only a reconnect triggers a check; losing the connection changes nothing here.
        if (connected) {
            Config config = memoryStorage.getConfig();
            if (config != null) {
                iniciarSincronizacao(config, false);
            }
            else {
                log.write("Conexao internet mudou, mas ERRO config retornado pelo memoryStorage is null!!");
            }
        }
    }

    @Override
    public void onConfigSyncError(AppException exception, boolean usuarioEstaEditandoConfig) {
        // idString is checked for null first, because comparing a null boxed id with an int
        // resource id would unbox it and throw.
        if (exception.idString != null && exception.idString == R.string._string_SocialLogout) {
            // Login expirado; pode significar horario do celular errado, entao informa o usuario
            long agoraServidor, agoraDevice;
            long diferenca = 0;
            try {
                // Param2 is read as the server time in seconds, matching the device time below. A
                // missing or unparseable value becomes 0, which leaves the difference at 0 and
                // leads to reopening the login window.
                agoraServidor = (exception.getParam2() != null) ? Long.parseLong(exception.getParam2()) : 0;
            }
            catch (Exception e) {
                agoraServidor = 0;
            }
            agoraDevice = System.currentTimeMillis() / 1000;
            if (agoraServidor > 0) {
                diferenca = agoraDevice - agoraServidor;
            }
            // Example: if the device clock is 1200 s ahead of the server, 1200 > 600, so the clock
            // alert is shown; at 300 s the login window is reopened instead.
            if (Math.abs(diferenca) > 10 * 60) { // Mais de 10 minutos de diferenca
                log.write("Hora ou fuso do smartphone estao incorretos, diferenca de %d segundos, usuario nao vai conseguir logar", diferenca);
                AlertaDialog alerta = new AlertaDialog();
                alerta
                    .setTitulo(getString(R.string.Erro_no_login_do_X, LoginSocialManager.getSocialName()))
                    .setMensagem(getString(R.string.X_nao_autorizou_sua_entrada_porque_hora_fuso_incorretos, LoginSocialManager.getSocialName()));
                // OK ("Configurar") and Cancel ("Trocar_usuario") both log out without deleting
                // the config; only OK also asks InicioActivity to adjust the time.
                alerta
                    .setCallback(alertaComLogout = new AlertaComLogout(this, false))
                    .setBotaoOK(R.string.Configurar)
                    .setBotaoCancel(R.string.Trocar_usuario)
                    .show(super.getSupportFragmentManager(), "BaseSyncActivity.syncAlerta");
                mostrarRefreshGirando(false);
                // Returns early so the login window is not opened behind the clock alert.
                return;
            }
            else {
                super.abrirJanelaLogin(true);
            }
        }
        else {
            // A blocked login always shows its alert, even while the user is editing, and its
            // callback logs out and deletes the config; other errors stay silent while the user
            // edits.
            boolean apagarConfig = exception.idString != null && exception.idString == R.string._string_LoginBloqueado;
            if (!apagarConfig && usuarioEstaEditandoConfig) {
                // Nao mostrar alerta enquanto o usuario esta editando suas configuracoes
            }
            else {
                AlertaDialog alerta = new AlertaDialog();
                alerta
                    .setTitulo(R.string.Erro_na_sincronizacao_de_configuracoes)
                    .setMensagem(exception.getLocalizedMessage(this));
                if (apagarConfig) {
                    alerta.setCallback(alertaComLogout = new AlertaComLogout(this, true));
                }
                alerta.show(super.getSupportFragmentManager(), "BaseSyncActivity.syncAlerta");
            }
            // The spinner stops on this path whether or not an alert was shown.
            mostrarRefreshGirando(false);
        }
    }

    @Override
    public void onConfigSyncSuccess(boolean houveRedirect) {
        Config config = memoryStorage.getConfig();
        if (config != null) {
            log.write("Sync terminou, verificando se algum deu erro");

            // Mostrar alertas de algum problema que deu na sincronizacao
            for (InstalacaoData install : config.alarmes.values()) {
                // Each installation with a syncError gets its own alert titled with its user, all
                // under the same fragment tag.
                if (install.syncError != null) {
                    AlertaDialog alerta = new AlertaDialog();
                    alerta
                        .setTitulo(install.user)
                        .setMensagem(install.syncError.getLocalizedMessage(this))
                        .show(super.getSupportFragmentManager(), "BaseSyncActivity.syncAlerta");
                }
            }
        }
        else {
            log.write("Sync terminou, mas ERRO config retornado pelo memoryStorage is null!!");
        }
    }

    @Override
    public void onConfigSyncFinish(boolean houveRedirect) {
        // mostrarRefreshGirando still keeps the spinner going if extraRefresh is set.
        mostrarRefreshGirando(false);
    }

    /**
     * Static, with only a weak reference, so a pending alert does not keep a finished activity
     * alive; a cleared reference makes the click do nothing.
     */
    private static class AlertaComLogout implements AlertaDialog.AlertaCallback {

        private WeakReference<BaseSyncActivity> activity;
        private boolean apagarConfig;

        AlertaComLogout(BaseSyncActivity activity, boolean apagarConfig) {
            this.activity = new WeakReference<>(activity);
            this.apagarConfig = apagarConfig;
        }

        @Override
        public void onAlertaClick(boolean acaoConfirmada) {
            BaseSyncActivity baseActivity = activity.get();
            if (baseActivity == null) {
                return;
            }
            // Called directly when already on InicioActivity, with the third argument always
            // false. The second argument is true only when the config is kept and the user
            // confirmed. For example, apagarConfig false with OK gives (false, true, false), while
            // apagarConfig true gives (true, false, false) for either button.
            if (baseActivity instanceof InicioActivity) {
                ((InicioActivity)baseActivity).efetuarLogout(apagarConfig, !apagarConfig && acaoConfirmada, false);
            }
            else {
                // Abre InicioActivity, que vai efetuar o logout
                Intent intent = new Intent(baseActivity.getApplicationContext(), InicioActivity.class);
                // Otherwise the same choices travel as extras, with AjustarHora added only in the
                // kept-config confirm case, and this screen finishes so InicioActivity performs
                // the logout.
                intent.putExtra("InicioActivity.EfetuarLogout", true);
                intent.putExtra("InicioActivity.ApagarConfig", apagarConfig);
                if (!apagarConfig && acaoConfirmada) {
                    intent.putExtra("InicioActivity.AjustarHora", true);
                }
                baseActivity.startActivity(intent);
                baseActivity.finish();
            }
        }
    }
}
