package torlelor.viawebmobile.gui.addalarme;

import androidx.fragment.app.FragmentManager;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.direct.AuthNumData;
import torlelor.viawebmobile.direct.DirectChaveAdmin;
import torlelor.viawebmobile.direct.EquipamentoData;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.bloco.SpinIconeBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.gui.util.HexaKeyboardDialog;
import torlelor.viawebmobile.gui.util.NumKeyboardDialog;

/**
 * Base for blocks that fetch the crypto key of a discovered Direct module. With automatic
 * registration (function 571) on, the key is asked with the DDNS password; otherwise, if the
 * module has a web page, the programming password turns 571 on first. processando drives the
 * spinner from the first alert until a DirectChaveAdmin result.
 */
public abstract class BaseChaveDirectBloco extends SpinIconeBloco implements DirectChaveAdmin.ChaveAdminCallbacks,
        NumKeyboardDialog.NumKeyboardCallback, HexaKeyboardDialog.HexaKeyboardCallback {
    String numSerie;
    protected EquipamentoData equipamento;
    protected boolean processando;

    // AlertaDialog guarda o callback por referencia fraca, por isso os dois ficam aqui
    private final AlertaDialog.AlertaCallback alertaDDNSCallback = new AlertaDialog.AlertaCallback() {
        @Override
        public void onAlertaClick(boolean clickYes) {
            BaseActivity activity = weakActivity.get();
            if (activity != null) {
                onAlertaDDNSClick(clickYes, activity);
            }
        }
    };
    private final AlertaDialog.AlertaCallback alertaChaveCallback = new AlertaDialog.AlertaCallback() {
        @Override
        public void onAlertaClick(boolean clickYes) {
            BaseActivity activity = weakActivity.get();
            if (activity != null) {
                onAlertaChaveClick(clickYes, activity);
            }
        }
    };

    protected BaseChaveDirectBloco(BaseActivity activity, int ordem, String nome, String numSerie) {
        super(activity, ordem, nome);
        this.numSerie = numSerie;
        processando = false;

        // Religando os dialogos que sobreviveram a recriacao da tela; o processo continua aberto
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        AlertaDialog alerta = (AlertaDialog) fragmentManager.findFragmentByTag(getTag("alertaDDNS"));
        if (alerta != null) {
            alerta.setCallback(alertaDDNSCallback);
            processando = true;
        }
        alerta = (AlertaDialog) fragmentManager.findFragmentByTag(getTag("alertaChave"));
        if (alerta != null) {
            alerta.setCallback(alertaChaveCallback);
            processando = true;
        }
        HexaKeyboardDialog hexaKeyboardDialog = (HexaKeyboardDialog) fragmentManager.findFragmentByTag(getTag("hexaKeyboard"));
        if (hexaKeyboardDialog != null) {
            hexaKeyboardDialog.setCallback(this);
            processando = true;
        }
        NumKeyboardDialog numKeyboardDialog = (NumKeyboardDialog) fragmentManager.findFragmentByTag(getTag("numKeyboard"));
        if (numKeyboardDialog != null) {
            numKeyboardDialog.setCallback(this);
            processando = true;
        }
    }

    // Um tag por numero de serie, pois a tela pode ter varios equipamentos
    private String getTag(String dialogo) {
        return "BaseChaveDirectBloco." + dialogo + "-" + numSerie;
    }

    @Override
    public boolean refreshBloco() {
        boolean mudou = false;

        // Baseado em estar ocorrendo processamento
        if (spinGirando != processando) {
            spinGirando = processando;
            mudou = true;
        }

        return mudou;
    }

    /**
     * Starts the key retrieval. Returns null when nothing was started (no activity or equipment,
     * or already running), true when the retrieval started and false when it cannot start now:
     * automatic registration is off and the module has no web page, so idStringAjuda571 is shown.
     */
    protected Boolean iniciarGetChave(int idStringAjuda571) {
        // Obtendo referencia ao activity ou cancelando caso tenha fechado
        BaseActivity activity = weakActivity.get();
        if (activity == null || equipamento == null) {
            return null;
        }

        if (processando) {
            activity.log.write("Bloco do Direct %s clicado, mas ainda processando", numSerie);
            return null;
        }

        if (equipamento.modoCadastroAutomatico) {
            // Cadastro automatico ativo: a chave pode ser obtida com a senha DDNS
            activity.log.write("Direct %s em cadastro automatico, solicitando senha DDNS", numSerie);
            new AlertaDialog()
                    .setMensagem(R.string.Para_conectar_digite_a_senha_DDNS_do_modulo_funcao_583)
                    .setBotaoOK(R.string.Proximo)
                    .setBotaoCancel(R.string.Cancelar)
                    .setCallback(alertaDDNSCallback)
                    .show(activity.getSupportFragmentManager(), getTag("alertaDDNS"));
        } else if (equipamento.temPaginaWeb) {
            // Sem cadastro automatico, mas a pagina web do modulo permite ativa-lo com a senha de programacao
            activity.log.write("Direct %s sem cadastro automatico, oferecendo senha de programacao", numSerie);
            new AlertaDialog()
                    .setMensagem(activity.getString(idStringAjuda571) + "\n\n" + activity.getString(R.string.Ou_digite_a_senha_de_programacao_do_modulo_para_ativar_a_funcao_571))
                    .setBotaoOK(R.string.Proximo)
                    .setBotaoCancel(R.string.Cancelar)
                    .setCallback(alertaChaveCallback)
                    .show(activity.getSupportFragmentManager(), getTag("alertaChave"));
        } else {
            activity.log.write("Direct %s sem cadastro automatico e sem pagina web, nao tem como obter a chave", numSerie);
            new AlertaDialog()
                    .setMensagem(idStringAjuda571)
                    .show(activity.getSupportFragmentManager(), "BaseChaveDirectBloco.chaveAlerta");
            return false;
        }

        processando = true;
        activity.blocosAdapter.refreshBloco(this);
        return true;
    }

    void onAlertaDDNSClick(boolean okConectar, BaseActivity activity) {
        if (!okConectar) {
            cancelarGetChave(activity);
            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        HexaKeyboardDialog hexaKeyboardDialog = (HexaKeyboardDialog) fragmentManager.findFragmentByTag(getTag("hexaKeyboard"));
        if (hexaKeyboardDialog == null) {
            hexaKeyboardDialog = new HexaKeyboardDialog();
            hexaKeyboardDialog.configurar(R.string.Senha_DDNS_do_modulo, R.string.OK, R.string.Cancelar, 1, 16, null, this);
            fragmentManager.beginTransaction().add(hexaKeyboardDialog, getTag("hexaKeyboard")).commit();
        } else {
            hexaKeyboardDialog.apagarString();
        }
    }

    void onAlertaChaveClick(boolean okPermiteSenha, BaseActivity activity) {
        if (!okPermiteSenha) {
            cancelarGetChave(activity);
            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        NumKeyboardDialog numKeyboardDialog = (NumKeyboardDialog) fragmentManager.findFragmentByTag(getTag("numKeyboard"));
        if (numKeyboardDialog == null) {
            numKeyboardDialog = new NumKeyboardDialog();
            numKeyboardDialog.configurar(R.string.Senha_de_programacao_do_modulo, R.string.OK, R.string.Cancelar, 4, 8, true, null, this);
            fragmentManager.beginTransaction().add(numKeyboardDialog, getTag("numKeyboard")).commit();
        } else {
            numKeyboardDialog.apagarString();
        }
    }

    private void cancelarGetChave(BaseActivity activity) {
        activity.log.write("Cancelando obtencao da chave do Direct %s", numSerie);
        processando = false;
        activity.blocosAdapter.refreshBloco(this);
    }

    private void iniciarChaveAdmin(BaseActivity activity, String senhaProgramacao, String senhaDDNS) {
        if (equipamento == null) {
            activity.log.write("Senha digitada, mas equipamento %s nao esta mais na rede", numSerie);
            cancelarGetChave(activity);
            return;
        }

        // A activity cancela o processo ao sair da tela; sem resposta, o spinner para aqui
        DirectChaveAdmin chaveAdmin = new DirectChaveAdmin(activity.log) {
            @Override
            public void cancelar() {
                super.cancelar();
                processando = false;
            }
        };
        if (senhaProgramacao != null) {
            chaveAdmin.iniciarProgramacaoHTTP(equipamento, senhaProgramacao, activity, this);
        } else {
            chaveAdmin.iniciarObtencaoChave(equipamento, senhaDDNS, activity, this);
        }
    }

    @Override
    public void onHexaKeyboardSuccess(String senhaDDNS) {
        BaseActivity activity = weakActivity.get();
        if (activity == null) {
            return;
        }
        activity.log.write("Senha DDNS digitada, obtendo chave do Direct %s", numSerie);
        iniciarChaveAdmin(activity, null, senhaDDNS);
    }

    @Override
    public void onHexaKeyboardCancel() {
        BaseActivity activity = weakActivity.get();
        if (activity == null) {
            return;
        }
        cancelarGetChave(activity);
    }

    @Override
    public void onNumKeyboardSuccess(String senhaProgramacao, boolean salvarSenha) {
        BaseActivity activity = weakActivity.get();
        if (activity == null) {
            return;
        }
        activity.log.write("Senha de programacao digitada, programando Direct %s", numSerie);
        iniciarChaveAdmin(activity, senhaProgramacao, null);
    }

    @Override
    public void onNumKeyboardCancel() {
        BaseActivity activity = weakActivity.get();
        if (activity == null) {
            return;
        }
        cancelarGetChave(activity);
    }

    /**
     * Ends the retrieval with an alert: the message is the exception's when appEx is given,
     * otherwise idMensagem. A 0 title leaves the alert untitled.
     */
    private void mostrarErroChave(int idTitulo, int idMensagem, AppException appEx) {
        processando = false;

        // Obtendo referencia ao activity ou cancelando caso tenha fechado
        BaseActivity activity = weakActivity.get();
        if (activity == null) {
            return;
        }

        AlertaDialog alerta = new AlertaDialog().setTitulo(idTitulo);
        if (appEx != null) {
            alerta.setMensagem(appEx.getLocalizedMessage(activity));
        } else {
            alerta.setMensagem(idMensagem);
        }
        alerta.show(activity.getSupportFragmentManager(), "BaseChaveDirectBloco.chaveAlerta");

        // Recarregando bloco
        activity.blocosAdapter.refreshBloco(this);
    }

    @Override
    public void onChaveAdminSuccess(byte[] chaveCriptografica, AuthNumData authNumData) {
        processando = false;

        BaseActivity activity = weakActivity.get();
        if (activity == null) {
            return;
        }
        activity.log.write("Chave do Direct %s obtida com sucesso", numSerie);
        activity.blocosAdapter.refreshBloco(this);
    }

    @Override
    public void onChaveAdminSenhaProgIncorreta() {
        mostrarErroChave(0, R.string.Senha_de_programacao_incorreta, null);
    }

    @Override
    public void onChaveAdminSenhaDDNSIncorreta() {
        mostrarErroChave(0, R.string.Senha_DDNS_incorreta, null);
    }

    @Override
    public void onChaveAdminInvalida() {
        mostrarErroChave(0, R.string.Chave_criptografica_invalida, null);
    }

    @Override
    public void onChaveAdminError(AppException appEx) {
        mostrarErroChave(R.string.Erro_de_comunicacao_com_o_alarme, 0, appEx);
    }

    @Override
    public void onChaveAdminFalhaProg(AppException appEx) {
        mostrarErroChave(R.string.Falha_na_programacao_do_modulo, 0, appEx);
    }
}
