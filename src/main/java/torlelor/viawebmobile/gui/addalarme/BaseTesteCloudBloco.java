package torlelor.viawebmobile.gui.addalarme;

import android.view.WindowManager;

import java.text.DateFormat;
import java.util.Date;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.bloco.SpinIconeBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.service.TesteManualCloud;

/**
 * Base for blocks that check an alarm in the cloud through the shared TesteManualCloud.
 * processando drives the spinner. dialogTesteManual tells whether alertaDialog is the manual-test
 * dialog (true) or the programming dialog (false).
 */
public abstract class BaseTesteCloudBloco extends SpinIconeBloco implements AlertaDialog.AlertaCallback, TesteManualCloud.TesteCloudCallbacks {
    private TesteManualCloud testeManualCloud;
    String numSerie;
    protected boolean processando;
    private AlertaDialog alertaDialog;
    private boolean dialogTesteManual;

    public BaseTesteCloudBloco(BaseActivity activity, int codigo, String nome) {
        super(activity, codigo, nome);

        // Reconectando instancia de teste do cloud
        testeManualCloud = TesteManualCloud.getInstance(activity.log, activity.getBaseContext());
        // The TesteManualCloud instance is shared, so a block rebuilt with a recreated activity
        // takes over callbacks for a check that may still be running.
        testeManualCloud.adotar(activity, this);
        processando = testeManualCloud.estaProcessando();
        alertaDialog = null;
        if (processando) {
            // The manual-test dialog is only looked for while a check is running. Finding it sets
            // dialogTesteManual, so a click on it still goes to the timeout path after recreation.
            alertaDialog = (AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag("BaseTesteCloudBloco.envieTeste");
        }
        dialogTesteManual = (alertaDialog != null);

        // Tentando recuperar a ultima instancia do dialogo
        if (alertaDialog == null) {
            // Otherwise the programming dialog is reused if it survived. Its callback must point
            // at this new block, or clicks would reach the old instance.
            alertaDialog = (AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag("BaseTesteCloudBloco.cloudProgramar");
        }
        if (alertaDialog != null) {
            alertaDialog.setCallback(this);
        }
    }

    @Override
    public boolean refreshBloco() {
        boolean mudou = false;

        // Se o teste manual terminou enquanto o dialogo estava aberto, fechando dialogo
        if (processando && dialogTesteManual && !testeManualCloud.estaProcessando()) {
            // processando is only cleared here for the manual-test case. Other flows clear it in
            // their own callbacks.
            processando = false;
            dialogTesteManual = false;
            if (alertaDialog != null) {
                alertaDialog.fechar();
            }
        }

        // Baseado em estar ocorrendo processamento
        if (spinGirando != processando) {
            // The spinner mirrors processando. A true return tells the caller the block must be
            // redrawn.
            spinGirando = processando;
            mudou = true;
        }

        return mudou;
    }

    /**
     * Starts a cloud lookup for numSerie. With no config, nothing starts and no flag changes.
     */
    void iniciarConsultaCloud(BaseActivity activity, String numSerie) {
        Config config = activity.memoryStorage.getConfig();
        if (config == null) {
            activity.log.write("Iria consultar cloud, mas ERRO config retornado pelo memoryStorage is null!");
            return;
        }
        // Set before the request so the next refresh shows the spinner. Every result callback
        // clears it again.
        processando = true;
        dialogTesteManual = false;
        this.numSerie = numSerie;
        testeManualCloud.consultarAlarmeCloud(numSerie, config, activity, this);
    }

    /**
     * Same as the lookup, but waits for the user to send a manual test from the alarm.
     */
    protected void aguardarTesteManualCloud(BaseActivity activity, InstalacaoData instalacao) {
        processando = true;
        dialogTesteManual = false;
        this.numSerie = instalacao.getNumSerie();
        testeManualCloud.aguardarTesteManualCloud(numSerie, activity, this);
    }

    @Override
    public void onTesteCloudError(AppException ex) {
        // Fechando dialogo anterior, caso esteja aberto
        if (alertaDialog != null) {
            alertaDialog.fechar();
        }

        // Obtendo referencia ao activity ou cancelando caso tenha fechado
        BaseActivity activity = weakActivity.get();
        if (activity == null) {
            return;
        }

        // Liberando tela
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Exibindo ajuda de erro na nuvem
        new AlertaDialog()
                .setTitulo(R.string.Erro_de_comunicacao_com_o_servidor)
                .setMensagem(ex.getLocalizedMessage(activity))
                .show(activity.getSupportFragmentManager(), "BaseTesteCloudBloco.cloudAlerta");
        // Cleared only once the activity is known to exist, right before the refresh that stops
        // the spinner.
        processando = false;

        // Recarregando bloco
        activity.blocosAdapter.refreshBloco(this);
    }

    @Override
    public void onTesteCloudProgramar() {
        // Obtendo referencia ao activity ou cancelando caso tenha fechado
        BaseActivity activity = weakActivity.get();
        if (activity == null) {
            return;
        }

        // Dialogo de programar cloud
        dialogTesteManual = false;
        // The existing dialog object is reused. dialogTesteManual was cleared first, so its click
        // goes to onAlertaProgramacaoClick.
        if (alertaDialog == null) {
            alertaDialog = new AlertaDialog();
        }
        alertaDialog.setMensagem(activity.getString(R.string.Primeiro_programe_seu_alarme_para_entrar_online_no_cloud))
                .setBotaoOK(R.string.Feito)
                .setBotaoCancel(R.string.Cancelar)
                .setCallback(this)
                .show(activity.getSupportFragmentManager(), "BaseTesteCloudBloco.cloudProgramar");
    }

    @Override
    public void onTesteCloudOffline(Long ultimaConexao) {
        // Obtendo referencia ao activity ou cancelando caso tenha fechado
        BaseActivity activity = weakActivity.get();
        if (activity == null) {
            return;
        }

        // Compondo mensagem para usuario
        String mensagem;
        if (ultimaConexao != null) {
            DateFormat dtFormat = android.text.format.DateFormat.getDateFormat(activity.getBaseContext());
            DateFormat tmFormat = android.text.format.DateFormat.getTimeFormat(activity.getBaseContext());
            // ultimaConexao is in seconds and Date takes milliseconds, e.g. 1700000000 s becomes
            // 1700000000000 ms.
            Date ultimaData = new Date(ultimaConexao * 1000L);
            mensagem = activity.getString(R.string.Alarme_esta_offline_no_Viaweb_Cloud_desde_X, dtFormat.format(ultimaData) + " " + tmFormat.format(ultimaData));
        } else {
            mensagem = activity.getString(R.string.Alarme_esta_offline_no_Viaweb_Cloud_verifique_suas_conexoes_e_tente_novamente);
        }

        // Exibindo dialogo offline
        new AlertaDialog()
                .setTitulo(R.string.Erro_de_comunicacao_com_o_alarme)
                .setMensagem(mensagem)
                .show(activity.getSupportFragmentManager(), "BaseTesteCloudBloco.cloudAlerta");
        processando = false;

        // Recarregando bloco
        activity.blocosAdapter.refreshBloco(this);
    }

    /**
     * Routes the click by which dialog is showing. In the manual-test dialog the OK button is
     * labelled Cancelar, so any click there ends the test.
     */
    @Override
    public void onAlertaClick(boolean confirmou) {
        // Se dialogo foi fechado, cancelando callback
        if (alertaDialog == null) {
            return;
        }

        // Obtendo referencia ao activity ou cancelando caso tenha fechado
        BaseActivity activity = weakActivity.get();
        if (activity == null) {
            return;
        }

        if (dialogTesteManual) {
            onTesteCloudTimeout();
        } else {
            onAlertaProgramacaoClick(confirmou, activity);
        }
    }

    void onAlertaProgramacaoClick(boolean confirmou, BaseActivity activity) {
        // Retrying needs both the user's confirmation and a known serial. Anything else is handled
        // as a cancel.
        if (confirmou && numSerie != null) {
            // Obtendo configuracao ou cancelando
            Config config = activity.memoryStorage.getConfig();
            if (config == null) {
                activity.log.write("Cloud programado ok, mas ERRO config retornado pelo memoryStorage is null!");
                return;
            }

            // Usuario confirmou estar online, seguindo em frente
            activity.log.write("Cloud %s programado pelo usuario, verificando novamente", numSerie);
            // processando stays true because the lookup starts again.
            testeManualCloud.consultarAlarmeCloud(numSerie, config, activity, this);
        } else {
            // Usuario cancelou, nao temos o que fazer
            activity.log.write("Cancelando tela com programacao do cloud");
            processando = false;

            // Recarregando bloco
            activity.blocosAdapter.refreshBloco(this);
        }
    }

    @Override
    public void onTesteCloudEnviarTeste() {
        // Obtendo referencia ao activity ou cancelando caso tenha fechado
        BaseActivity activity = weakActivity.get();
        if (activity == null) {
            return;
        }
        activity.log.write("Avisando usuario para enviar teste manual");
        // Set before the dialog is shown so its click is routed to onTesteCloudTimeout.
        dialogTesteManual = true;

        // Dialogo de enviar teste
        if (alertaDialog == null) {
            alertaDialog = new AlertaDialog();
        }
        // 60 is used both to pick the plural form and as the number shown.
        // onTesteCloudTesteRestante later replaces it with the remaining count.
        alertaDialog.setMensagem(activity.getResources().getQuantityString(R.plurals.Para_provar_que_este_alarme_e_seu_envie_um_teste_manual_X, 60, 60))
                .setBotaoOK(R.string.Cancelar)
                .setBotaoCancel(0)
                .setCallback(this)
                .show(activity.getSupportFragmentManager(), "BaseTesteCloudBloco.envieTeste");

        // Travando tela
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onTesteCloudTesteRestante(int restante) {
        // Obtendo referencia ao activity ou cancelando caso tenha fechado
        BaseActivity activity = weakActivity.get();
        if (activity == null) {
            return;
        }

        // Atualizando mensagem
        if (alertaDialog != null) {
            // restante likewise selects the plural form and fills the number.
            alertaDialog.changeMensagem(activity.getResources().getQuantityString(R.plurals.Para_provar_que_este_alarme_e_seu_envie_um_teste_manual_X, restante, restante));
        }
    }

    @Override
    public void onTesteCloudTimeout() {
        // Fechando dialogo anterior, caso esteja aberto
        if (alertaDialog != null) {
            alertaDialog.fechar();
        }

        // Obtendo referencia ao activity ou cancelando caso tenha fechado
        BaseActivity activity = weakActivity.get();
        if (activity == null) {
            return;
        }

        // Cancelando instancia de teste do cloud
        testeManualCloud.cancelar(activity);

        // Liberando tela
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cancelling the shared instance and releasing the screen lock happen before the flags are
        // reset.
        activity.log.write("Timeout adicionando cloud!");

        // Recarregando bloco
        processando = false;
        dialogTesteManual = false;
        activity.blocosAdapter.refreshBloco(this);
    }

    @Override
    public void onTesteCloudSuccess(String numSerie) {
        // Fechando dialogo anterior, caso esteja aberto
        if (alertaDialog != null) {
            alertaDialog.fechar();
        }

        // Obtendo referencia ao activity ou cancelando caso tenha fechado
        BaseActivity activity = weakActivity.get();
        if (activity == null) {
            return;
        }

        // Liberando tela
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        processando = false;
        dialogTesteManual = false;
        // Clearing the serial means a later confirm on the programming dialog falls into the
        // cancel branch instead of querying again.
        this.numSerie = null;

        // Recarregando bloco e permitindo testar novamente
        activity.blocosAdapter.refreshBloco(this);
    }
}
