/*
 * Adds a cloud alarm from a serial number typed by the user and checked through the cloud test
 * inherited from BaseTesteCloudBloco. A click opens a numeric keyboard dialog, pauses the
 * repeating direct discovery and marks the block as processing. A typed serial starts the cloud
 * check; cancelling the dialog, or any error, offline or timeout result, resumes discovery. On a
 * successful check, an activated installation that already has a direct link is recorded as a
 * cloud-to-direct migration for the user to confirm. Otherwise the installation is created or
 * reused, marked for activation, and a forced sync is started.
 */
package torlelor.viawebmobile.gui.addalarme;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoAtivo;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.util.NumKeyboardDialog;

class AddCloudBloco extends BaseTesteCloudBloco implements NumKeyboardDialog.NumKeyboardCallback {
    static final String ID = "AddCloudBloco";
    /**
     * The constructor reattaches to a keyboard dialog that survived recreation, so typed input
     * still reaches this block.
     */
    private NumKeyboardDialog numKeyboardDialog;

    AddCloudBloco(AddAlarmeActivity activity) {
        super(activity, 200, activity.getString(R.string.Adicionar_alarme_do_Viaweb_Cloud));

        icone = R.drawable.ic_bloco_cloud;

        numKeyboardDialog = (NumKeyboardDialog) activity.getSupportFragmentManager().findFragmentByTag("AddCloudBloco.numKeyboardDialog");
        if (numKeyboardDialog != null) {
            numKeyboardDialog.setCallback(this);
        }
    }


    @Override
    protected String getID() {
        return ID;
    }

    @Override
    public void onClick(View view) {

        // The activity is held weakly; if it has already been collected, the click is ignored.
        AddAlarmeActivity activity = (AddAlarmeActivity) weakActivity.get();
        if (activity == null) {
            return;
        }

        // While spinGirando is set, clicks are ignored so a second check cannot start.
        if (spinGirando) {
            activity.log.write("Bloco de AddCloud clicado, mas ainda processando");
            return;
        }

        activity.log.write("Bloco de AddCloud clicado, solicitando numero de serie");

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        // Looking up by tag first means that a dialog already showing is reused and not added
        // again.
        numKeyboardDialog = (NumKeyboardDialog) fragmentManager.findFragmentByTag("AddCloudBloco.numKeyboardDialog");
        if (numKeyboardDialog == null) {
            numKeyboardDialog = new NumKeyboardDialog();
            numKeyboardDialog.configurar(
                    R.string.Digite_o_numero_de_serie_do_modulo_Viaweb,
                    R.string.Verificar,
                    R.string.Cancelar,
                    8,
                    16,
                    false,
                    numSerie,
                    this
            );

            // The dialog is shown by adding it in a fragment transaction under the same tag that
            // the constructor and the lookup above use.
            fragmentManager.beginTransaction().add(numKeyboardDialog, "AddCloudBloco.numKeyboardDialog").commit();
        }

        //Foi clicado num bloco de ação, cancela o timer de re-discovery LAN para não atrapalhar
        activity.cancelarRepetirDiscovery();

        //Mostra o "aguarde" no bloco enquanto está validando na cloud
        processando = true;
        // The block is redrawn so the processing state shows at once, before any serial is typed.
        activity.blocosAdapter.refreshBloco(this);
    }

    @Override
    public void onNumKeyboardSuccess(String numeroSerie, boolean holdKeyboard) {

        AddAlarmeActivity activity = (AddAlarmeActivity) weakActivity.get();
        if (activity == null) {
            return;
        }

        activity.log.write("Numero de serie %s digitado pelo usuario, verificando cadastro no servidor", numeroSerie);

        //Inicia processamento + mensagem de atenção, dispara o request de teste cloud
        iniciarConsultaCloud(activity, numeroSerie);

    }

    @Override
    public void onNumKeyboardCancel() {

        AddAlarmeActivity activity = (AddAlarmeActivity) weakActivity.get();
        if (activity == null) {
            return;
        }

        //Cancelou a tela de digitação do numero de serie, desfaz a marcação de processando
        activity.log.write("Cancelando tela de teclado numerico");
        // Clearing processando and redrawing removes the wait indicator that onClick set.
        processando = false;
        activity.blocosAdapter.refreshBloco(this);

        //Volta a procurar alarmes Direct
        activity.reiniciarRepetirDiscovery();
    }


    @Override
    public void onTesteCloudError(AppException e) {
        super.onTesteCloudError(e);

        //Volta a procurar alarmes Direct
        AddAlarmeActivity activity = (AddAlarmeActivity) weakActivity.get();
        if (activity != null) {
            activity.reiniciarRepetirDiscovery();
        }
    }

    @Override
    void onAlertaProgramacaoClick(boolean confirmado, BaseActivity activity) {
        // Only a cancel resumes discovery; a confirm leaves it paused for whatever the base
        // handling does next.
        super.onAlertaProgramacaoClick(confirmado, activity);

        //Cancelar alerta de programação pendente, volta a procurar lan
        if (!confirmado) {
            AddAlarmeActivity addAlarmeActivity = (AddAlarmeActivity) activity;
            addAlarmeActivity.reiniciarRepetirDiscovery();
        }
    }

    @Override
    public void onTesteCloudOffline(Long ultimoHeartbeat) {
        super.onTesteCloudOffline(ultimoHeartbeat);

        //Volta a procurar alarmes Direct
        AddAlarmeActivity activity = (AddAlarmeActivity) weakActivity.get();
        if (activity != null) {
            activity.reiniciarRepetirDiscovery();
        }
    }

    @Override
    public void onTesteCloudTimeout() {
        super.onTesteCloudTimeout();

        //Volta a procurar alarmes Direct
        AddAlarmeActivity activity = (AddAlarmeActivity) weakActivity.get();
        if (activity != null) {
            activity.reiniciarRepetirDiscovery();
        }
    }

    @Override
    public void onTesteCloudSuccess(String numSerie) {
        super.onTesteCloudSuccess(numSerie);

        AddAlarmeActivity activity = (AddAlarmeActivity) weakActivity.get();
        if (activity == null) {
            return;
        }

        Config config = activity.memoryStorage.getConfig();
        if (config == null) {
            activity.log.write("Cloud validado OK, mas ERRO config retornado pelo memoryStorage is null!!");
            return;
        }


        //Verifica se já existe esse mesmo alarme no app
        InstalacaoData install = config.alarmes.get(numSerie);
        // Migration applies only to an installation that is activated and already has a direct
        // link. For serial S, installMigradoDe becomes "S@cloud" and installMigradoPara becomes
        // the alarm's name, and no sync is started on this branch.
        if (install != null && install.getAtivo() == InstalacaoAtivo.ATIVADO && install.temDirect()) {

            //Existe um alarme com esse num de serie já ativo no celular
            activity.log.write("Cloud %s validado ok, registrando migracao CLoud+Direct para avisar o usuario", numSerie);
            config.installMigradoDe = numSerie + "@cloud";
            config.installMigradoPara = install.getNomeAlarme();

            //Pede pro usuário a confirmação de migração pro novo usuário
            activity.abrirMigracaoCloudDirect(config);

        } else {

            // A missing installation is created as a cloud one with defaults; an existing one that
            // is not activated or has no direct link is reused as it is.
            if (install == null) {
                activity.log.write("Cloud %s validado ok, adicionando na nuvem", numSerie);
                install = config.criarInstalacaoCloud(numSerie);
                install.configurarPadroes(activity.getBaseContext());
            } else {
                activity.log.write("Cloud %s validado ok, ativando alarme", numSerie);
            }

            install.setChangeAtivo(InstalacaoAtivo.ATIVAR);
            // The sync is forced, and it goes through AddAlarmeActivity's override, which cancels
            // repeating discovery if the sync starts.
            activity.iniciarSincronizacao(config, true);
        }

        // Mostra a informação na tela que o cloud foi encontrado
        activity.refreshBlocos(config);
    }

}
