package torlelor.viawebmobile.gui.addalarme;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoAtivo;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.direct.AuthNumData;
import torlelor.viawebmobile.direct.EquipamentoData;
import torlelor.viawebmobile.gui.BaseActivity;

/**
 * Block for a discovered Direct device. Every path that ends key retrieval without success
 * restarts the repeating discovery that onClick may have paused.
 */
class EquipamentoBloco extends BaseChaveDirectBloco  {
    EquipamentoBloco(AddAlarmeActivity activity, EquipamentoData equipamento) {
        super(activity, 100, activity.getString(R.string.Viaweb_Direct_X, equipamento.numSerie), equipamento.numSerie);
        this.equipamento = equipamento;
        ajuda1 = equipamento.getEqtoEnderecoStr();
        icone = R.drawable.ic_bloco_direct;
    }

    @Override
    protected String getID() {
        // One ID per serial, e.g. serial "123" gives "eqto-123".
        return getID(numSerie);
    }

    /**
     * Static so other code can build the same ID from a serial without a block.
     */
    static public String getID(String numSerie) {
        return "eqto-" + numSerie;
    }

    @Override
    public boolean refreshBloco() {
        // Ignorando se nao possui equipamento
        if (equipamento == null) {
            // Without a device the base refresh is also skipped.
            return false;
        }

        // Atualizando bloco base
        boolean mudou = super.refreshBloco();

        // Alterando endereco, caso tenha mudado no equipamento
        String newAjuda1 = equipamento.getEqtoEnderecoStr();
        // Relies on getEqtoEnderecoStr never returning null.
        if (!newAjuda1.equals(ajuda1)) {
            ajuda1 = newAjuda1;
            mudou = true;
        }

        return mudou;
    }

    @Override
    public void onClick(View v) {
        // Obtendo referencia ao activity ou cancelando caso tenha fechado
        AddAlarmeActivity activity = (AddAlarmeActivity) weakActivity.get();
        if (activity == null) {
            return;
        }

        // Obtendo se pode iniciar a obtencao da chave criptografada
        Boolean okIniciar = super.iniciarGetChave(R.string.Para_adicionar_este_alarme_ative_o_cadastro_automatico_funcao_571);
        // null means nothing was started and discovery is left as is. true pauses discovery while
        // the key is fetched. false restarts it.
        if (okIniciar == null) {
            return;
        }

        // Buscando chave
        if (okIniciar) {
            // Iniciou a obtencao da chave, cancelando discovery enquanto isso
            activity.cancelarRepetirDiscovery();
        } else {
            // Nao pode buscar a chave agora, reiniciando discovery
            activity.reiniciarRepetirDiscovery();
        }
    }

    @Override
    void onAlertaDDNSClick(boolean okConectar, BaseActivity activity) {
        super.onAlertaDDNSClick(okConectar, activity);
        // Only a refusal restarts discovery. On accept the flow goes on with discovery still
        // paused.
        if (!okConectar) {
            // Cancelando acesso ao alarme, reiniciando discovery
            ((AddAlarmeActivity) activity).reiniciarRepetirDiscovery();
        }
    }

    @Override
    public void onNumKeyboardCancel() {
        // The base handles the cancel first, then discovery resumes because key retrieval ended.
        super.onNumKeyboardCancel();

        // Obtendo referencia ao activity ou cancelando caso tenha fechado
        AddAlarmeActivity activity = (AddAlarmeActivity) weakActivity.get();
        if (activity == null) {
            return;
        }

        activity.reiniciarRepetirDiscovery();
    }

    @Override
    public void onHexaKeyboardCancel() {
        super.onHexaKeyboardCancel();

        // Obtendo referencia ao activity ou cancelando caso tenha fechado
        AddAlarmeActivity activity = (AddAlarmeActivity) weakActivity.get();
        if (activity == null) {
            return;
        }

        activity.reiniciarRepetirDiscovery();
    }

    @Override
    void onAlertaChaveClick(boolean okPermiteSenha, BaseActivity activity) {
        super.onAlertaChaveClick(okPermiteSenha, activity);
        if (!okPermiteSenha) {
            // Cancelando acesso ao alarme, reiniciando discovery
            ((AddAlarmeActivity) activity).reiniciarRepetirDiscovery();
        }
    }

    @Override
    public void onChaveAdminError(AppException ex) {
        super.onChaveAdminError(ex);

        // Obtendo referencia ao activity ou cancelando caso tenha fechado
        AddAlarmeActivity activity = (AddAlarmeActivity) weakActivity.get();
        if (activity == null) {
            return;
        }
        activity.reiniciarRepetirDiscovery();
    }

    @Override
    public void onChaveAdminSenhaProgIncorreta() {
        super.onChaveAdminSenhaProgIncorreta();

        // Obtendo referencia ao activity ou cancelando caso tenha fechado
        AddAlarmeActivity activity = (AddAlarmeActivity) weakActivity.get();
        if (activity == null) {
            return;
        }
        activity.reiniciarRepetirDiscovery();
    }

    @Override
    public void onChaveAdminFalhaProg(AppException ex) {
        super.onChaveAdminFalhaProg(ex);

        // Obtendo referencia ao activity ou cancelando caso tenha fechado
        AddAlarmeActivity activity = (AddAlarmeActivity) weakActivity.get();
        if (activity == null) {
            return;
        }
        activity.reiniciarRepetirDiscovery();
    }

    @Override
    public void onChaveAdminSenhaDDNSIncorreta() {
        super.onChaveAdminSenhaDDNSIncorreta();

        // Obtendo referencia ao activity ou cancelando caso tenha fechado
        AddAlarmeActivity addAlarmeActivity = (AddAlarmeActivity) weakActivity.get();
        if (addAlarmeActivity == null) {
            return;
        }
        addAlarmeActivity.reiniciarRepetirDiscovery();
    }

    @Override
    public void onChaveAdminInvalida() {
        super.onChaveAdminInvalida();

        // Obtendo referencia ao activity ou cancelando caso tenha fechado
        AddAlarmeActivity activity = (AddAlarmeActivity) weakActivity.get();
        if (activity == null) {
            return;
        }
        activity.reiniciarRepetirDiscovery();
    }

    @Override
    public void onChaveAdminSuccess(byte[] chaveHash, AuthNumData data) {
        super.onChaveAdminSuccess(chaveHash, data);

        AddAlarmeActivity activity = (AddAlarmeActivity) weakActivity.get();
        if (activity == null || equipamento == null) {
            return;
        }

        // Obtendo configuracao atual, ou cancelando
        Config config = activity.memoryStorage.getConfig();
        if (config == null) {
            activity.log.write("Validou chave cripto, mas ERRO config retornado pelo memoryStorage is null!!");
            return;
        }

        // Chave validada, salvando instalacao e adicionando ao cloud
        activity.log.write("Chave do eqto %s validada ok, salvando alarme e adicionando na nuvem", equipamento.numSerie);
        // Alarms are keyed by serial, so an already known device is updated instead of added
        // twice. Defaults are applied only to a newly created entry.
        InstalacaoData instalacaoData = config.alarmes.get(equipamento.numSerie);
        if (instalacaoData == null) {
            // Criando nova instancia
            instalacaoData = config.criarInstalacaoDirect(equipamento, chaveHash, data);
            instalacaoData.configurarPadroes(activity.getBaseContext());
        } else {
            // Atualizando instancia existente
            instalacaoData.atualizarDirectWifi(equipamento, chaveHash, data);
        }

        // Permitindo merge inicial e ativando o alarme
        instalacaoData.permitirMergeInicial = true;
        // The merge permission and the activation are set before synchronization starts so that it
        // sees them.
        instalacaoData.setChangeAtivo(InstalacaoAtivo.ATIVAR);
        // Assigned before iniciarSincronizacao.
        activity.installModoMae = instalacaoData;
        activity.iniciarSincronizacao(config, true);

        // Recarregando blocos
        activity.refreshBlocos(config);
    }
}
