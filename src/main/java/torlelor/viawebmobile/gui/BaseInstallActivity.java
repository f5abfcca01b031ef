/*
 * Ties a screen to one alarm installation named by the "BaseInstallActivity.Instalacao" intent
 * extra. Whenever a config is available (when it loads, on restart, or after a config sync),
 * verificarAlarmeConfig looks the installation up in it. If the installation is missing or not
 * active, the screen closes; otherwise a CommandControl cached per installation in memoryStorage
 * is bound. Subclasses redraw through refreshBlocos, which runs after a successful check and again
 * when a command succeeds or finishes. Command errors appear as an alert dialog.
 */
package torlelor.viawebmobile.gui;

import android.content.Intent;
import android.os.Bundle;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoAtivo;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.viaweb.BaseCommandControl;
import torlelor.viawebmobile.viaweb.CommandControl;

public abstract class BaseInstallActivity extends BaseDiscoveryActivity implements BaseCommandControl.CommandControlCallbacks {

    public InstalacaoData install;
    protected String userInstall;
    public CommandControl commandControl;
    protected boolean cancelarActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields are set before super.onCreate, so any override reached from the superclass
        // setup, such as onLoadedConfig, already sees the requested installation and a cleared
        // cancel flag.
        install = null;
        cancelarActivity = false;
        Intent intent = super.getIntent();
        userInstall = (intent != null)? intent.getStringExtra("BaseInstallActivity.Instalacao") : null;

        super.onCreate(savedInstanceState);
        // A check that failed during super.onCreate has already finished the screen, so nothing
        // more is done then.
        if (!cancelarActivity) {
            verificarAlarmeConfig(null);
        }
    }

    @Override
    protected void onLoadedConfig(Config config) {
        // The superclass handling and the redraw are skipped when the installation is gone or
        // disabled, because the screen is already finishing.
        if (verificarAlarmeConfig(config)) {
            super.onLoadedConfig(config);
            refreshBlocos(config);
        }
    }

    /**
     * This returns true without touching install when no installation was requested or no config
     * exists. A missing or inactive alarm finishes the screen, sets cancelarActivity and returns
     * false.
     */
    protected boolean verificarAlarmeConfig(Config config) {
        if (userInstall == null) {
            return true;
        }

        if (config == null) {
            return true;
        }

        // alarmes is keyed by the same user string that arrived in the intent extra.
        install = config.alarmes.get(userInstall);
        if (install == null) {
            log.write("ERRO: tela carregada mas alarme nao existe no config! Fechando tudo");
            super.finish();
            cancelarActivity = true;
            return false;
        }
        else if (install.getAtivo() != InstalacaoAtivo.ATIVADO) {
            log.write("ERRO: tela carregada mas alarme esta desativado! Fechando tudo");
            super.finish();
            cancelarActivity = true;
            return false;
        }
        else {
            // Reaproveita o CommandControl guardado em memoria, se existir
            commandControl = memoryStorage.getCommandControl(userInstall);
            if (commandControl == null) {
                log.write("Criando novo CommandControl para %s", userInstall);
                // A new controller is stored under userInstall, so the next screen opened for this
                // installation adopts it instead of building another.
                commandControl = new CommandControl(install, reachability, config, log);
                memoryStorage.putCommandControl(userInstall, commandControl);
            }
            else {
                log.write("Adotando CommandControl existente de %s", userInstall);
                // A cached controller was built by an earlier screen, so adotar hands it this
                // activity for both of its arguments.
                commandControl.adotar(this, this);
            }
        }
        return true;
    }

    @Override
    protected void adotarComprasService() {
        // install is still null here when no installation was requested or no config has been
        // checked yet.
        memoryStorage.getComprasService(this).adotar(install, this, null);
    }

    @Override
    protected void onRestart() {
        // The installation is checked again against the config in memory, because it may have been
        // removed or disabled while the screen was stopped; a failed check finishes the screen
        // instead of redrawing.
        super.onRestart();
        Config config = memoryStorage.getConfig();
        if (config != null) {
            if (verificarAlarmeConfig(config)) {
                refreshBlocos(config);
            }
        }
        else {
            log.write("Erro: nao pode dar refresh porque config is null!");
        }
    }

    @Override
    protected void onAppFinish() {
        super.onAppFinish();
        limparInstallStatus();
    }

    public void limparInstallStatus() {
        // Limpa os status carregados da instalacao
        if (install != null) {
            install.particoesStatus = null;
            install.zonasStatus = null;
            install.saidasStatus = null;
            install.fontesStatus = null;
        }
    }

    @Override
    public void onConfigSyncSuccess(boolean precisouRecarregarResultadoDaSincronizacao) {
        // The installation is checked again after every sync, but the screen is redrawn only when
        // the flag says the sync result had to be reloaded.
        super.onConfigSyncSuccess(precisouRecarregarResultadoDaSincronizacao);
        Config config = memoryStorage.getConfig();
        if (config != null) {
            if (verificarAlarmeConfig(config)) {
                if (precisouRecarregarResultadoDaSincronizacao) {
                    refreshBlocos(config);
                }
            }
        }
    }

    protected abstract void refreshBlocos(Config config);

    @Override
    public void onCommandControlAguarde(String msgTitulo, String msgMensagem, int timeoutInSeconds) {
    }

    @Override
    public void onCommandControlError(AppException exception) {
        AlertaDialog alerta = new AlertaDialog();
        // idString is tested for null first, because comparing a null boxed id with an int
        // resource id would unbox it and throw. Only the three command-level errors skip the
        // communication-error title. For example, a wrong arm/disarm password shows just the
        // localized message, while any other id, or none, also gets that title.
        if ((exception.idString == null) ||
                (exception.idString != R.string.Senha_de_arme_desarme_invalida &&
                 exception.idString != R.string.Comando_nao_suportado_pelo_alarme &&
                 exception.idString != R.string.Falha_na_execucao_do_comando_codigo_)
        ) {
            alerta.setTitulo(R.string.Erro_de_comunicacao_com_o_alarme);
        }
        alerta.setMensagem(exception.getLocalizedMessage(this)).show(super.getSupportFragmentManager(), "BaseInstallActivity.commAlerta");
    }

    @Override
    public void onCommandControlSuccess() {
        Config config = memoryStorage.getConfig();
        if (config != null) {
            // Without a resolved install there is nothing to redraw, for example when no
            // installation was requested.
            if (install != null) {
                refreshBlocos(config);
            }
        }
    }

    @Override
    public void onCommandControlFinish() {
        Config config = memoryStorage.getConfig();
        if (config != null) {
            if (install != null) {
                refreshBlocos(config);
            }
        }
        // The extra refresh spinning ends once the command has finished, whether or not a redraw
        // happened.
        super.setExtraRefresh(false);
    }
}
