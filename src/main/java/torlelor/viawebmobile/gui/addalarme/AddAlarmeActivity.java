/*
 * Builds the add-alarm list from the saved installations and the direct alarms found on the local
 * network, and keeps a repeating network discovery going while nothing else is in progress.
 * refreshAppBlocos passes each saved installation to refreshAlarmeBloco, adds a block for each
 * discovered device whose serial is not already a key of config.alarmes, and then refreshes the
 * add-cloud and Wi-Fi help blocks. The repetirDiscovery flag is cleared when a sync starts, when
 * selection mode opens or when Wi-Fi drops. It is set again after a sync ends or fails, on a
 * manual refresh or on reconnect, and onDiscoveryFinish starts a new discovery only while the flag
 * is set and Wi-Fi is up. After a sync succeeds, an activated installation with no cloud link
 * leads to a dialog that can open ConexoesActivity; the user key of that installation survives
 * activity recreation through the saved state.
 */
package torlelor.viawebmobile.gui.addalarme;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import java.util.Map;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoAtivo;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.direct.EquipamentoData;
import torlelor.viawebmobile.gui.conexoes.ConexoesActivity;
import torlelor.viawebmobile.gui.util.AlertaDialog;

public class AddAlarmeActivity extends BaseAddAlarmeActivity {

    /**
     * Starts true, so the first discovery repeats until something cancels it; its value is carried
     * across recreation by onSaveInstanceState.
     */
    private boolean repetirDiscovery = true;

    InstalacaoData installModoMae;
    private AlertaDialog alertaModoMae;
    private String userInstallModoMae;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both fields are read before super.onCreate, so they are set before any base-class code
        // that runs during it. A fresh start (null bundle) gives true, and a restored bundle
        // without the key also defaults to true.
        repetirDiscovery = (savedInstanceState == null) ||
                savedInstanceState.getBoolean("AddAlarmeActivity.repetirDiscovery", true);
        // Only the user key can go in the bundle; onLoadedConfig turns it back into an
        // InstalacaoData once the config is available.
        userInstallModoMae = (savedInstanceState != null) ? savedInstanceState.getString("AddAlarmeActivity.installModoMae") : null;

        super.onCreate(savedInstanceState);

        // A dialog recreated by the fragment manager needs its callback pointed at this new
        // activity instance, or its clicks would not reach onAlertaClick.
        alertaModoMae = (AlertaDialog) getSupportFragmentManager().findFragmentByTag("AddAlarmeActivity.modoMaeAlerta");
        if (alertaModoMae != null) {
            alertaModoMae.setCallback(this);
        }

    }

    @Override
    protected void onLoadedConfig(Config config) {

        //Se encontrou uma instalação direct para entrar no modo-mãe, salva ela um ponteiro para depois
        //(esse user pode não existir mais se o alarme já foi ativado e não havia cloud neles)
        if (userInstallModoMae != null) {
            // The lookup can return null if the installation is gone; then installModoMae stays
            // null and no mode-mãe prompt is offered. The pending key is cleared so it is resolved
            // only once.
            installModoMae = config.alarmes.get(userInstallModoMae);
            userInstallModoMae = null;
        }

        // Resolved before delegating, so installModoMae is already set when the base handling of
        // the loaded config refreshes the list.
        super.onLoadedConfig(config);
    }


    @Override
    void refreshAppBlocos(Config config) {

        //Cria um bloco pra cada instalação desativada
        for (InstalacaoData install : config.alarmes.values()) {
            refreshAlarmeBloco(install);
        }

        //Cria um bloco para cada alarme direct descoberto na rede, ainda não salvo no app
        Map<String, EquipamentoData> mapaEquipamentos = listarEquipamentosDescobertos();
        if (mapaEquipamentos != null) {
            for (EquipamentoData equipamento : mapaEquipamentos.values()) {
                // A serial that is already a key of config.alarmes is left to its installation
                // block, so the same alarm does not get a second, unsaved block.
                if (config.alarmes.get(equipamento.numSerie) == null) {
                    refreshEquipamentoBloco(equipamento);
                }
            }
        }

        // These two blocks are refreshed on every pass, so they are present whatever the
        // installations and discovery results are.
        refreshAddCloudBloco();
        refreshInfoWifiBloco();
    }


    /*===================== CADASTRAR ALARMES DIRECT =====================*/

    private void refreshEquipamentoBloco(EquipamentoData equipamento) {
        // The block ID comes from the serial, so repeated discovery hits for one device refresh
        // one block instead of stacking duplicates.
        EquipamentoBloco equipamentoBloco = (EquipamentoBloco) blocosAdapter.procurarBloco(EquipamentoBloco.getID(equipamento.numSerie));
        if (equipamentoBloco != null) {
            blocosAdapter.refreshBloco(equipamentoBloco);
        } else {
            blocosAdapter.adicionarBloco(new EquipamentoBloco(this, equipamento));
        }
    }

    /*===================== CADASTRAR ALARMES DA CLOUD =====================*/

    private void refreshAddCloudBloco() {
        AddCloudBloco addCloudBloco = (AddCloudBloco) blocosAdapter.procurarBloco(AddCloudBloco.ID);
        if (addCloudBloco != null) {
            blocosAdapter.refreshBloco(addCloudBloco);
        } else {
            blocosAdapter.adicionarBloco(new AddCloudBloco(this));
        }
    }


    /*===================== AJUDA PARA RESOLVER ERRO CONEXAO WIFI  =====================*/

    private void refreshInfoWifiBloco() {
        InfoWifiBloco infoWifiBloco = (InfoWifiBloco) blocosAdapter.procurarBloco("InfoWifiBloco");
        if (infoWifiBloco != null) {
            blocosAdapter.refreshBloco(infoWifiBloco);
        } else {
            blocosAdapter.adicionarBloco(new InfoWifiBloco(this));
        }
    }


    /*===================== LIGA/DESLIGA DISCOVERY DIRECT CONFORME SINC. NUVENS =====================*/


    @Override
    public boolean iniciarSincronizacao(Config config, boolean forcar) {
        // Repetition is paused only if a sync really started; onConfigSyncFinish and
        // onConfigSyncError turn it back on.
        boolean sincronizando = super.iniciarSincronizacao(config, forcar);
        if (sincronizando) {
            cancelarRepetirDiscovery();
        }
        return sincronizando;
    }

    @Override
    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        // Any selection mode stops the repeat, so the discovery now running is not restarted while
        // blocks are being selected.
        cancelarRepetirDiscovery();
        return super.startSupportActionMode(callback);
    }

    @Override
    protected void onStart() {
        marcarDirectDiscoveryPendente();
        super.onStart();
    }

    /**
     * Without Wi-Fi only the flag is set; discovery then starts from onWifiConnectionChanged when
     * the connection comes back.
     */
    public void reiniciarRepetirDiscovery() {
        repetirDiscovery = true;
        if (reachability.temConexaoWifi()) {
            iniciarDirectDiscovery(true);
        }
    }

    public void cancelarRepetirDiscovery() {
        repetirDiscovery = false;
    }

    @Override
    public void onWifiConnectionChanged(boolean conectado) {

        //Se estiver conectado, tenta fazer a descoberta direct sempre que a conexao reconectar
        if (conectado) {
            // A reconnect re-enables repetition even if an earlier action had cancelled it.
            repetirDiscovery = true;
            marcarDirectDiscoveryPendente();
        } else {
            cancelarRepetirDiscovery();
        }

        super.onWifiConnectionChanged(conectado);

        //Atualiza a mensagem de Ajuda pra resolver erro de conexão
        Config config = memoryStorage.getConfig();
        if (config != null) {
            refreshBlocos(config);
        }
    }

    @Override
    public void onConfigSyncError(AppException e, boolean forcadaPeloUsuario) {
        super.onConfigSyncError(e, forcadaPeloUsuario);
        reiniciarRepetirDiscovery();
    }

    @Override
    public void onConfigSyncSuccess(boolean forcadaPeloUsuario) {
        super.onConfigSyncSuccess(forcadaPeloUsuario);

        //Se adicionou um alarme em modo-mãe (e ele não existe na Cloud), sugere o usuario testar a conexão Direct
        if (installModoMae != null && installModoMae.getChangeAtivo() == null) {
            if (installModoMae.getAtivo() == InstalacaoAtivo.ATIVADO && !installModoMae.temCloud()) {

                // Reuses a dialog restored after recreation instead of building a second one.
                if (alertaModoMae == null) {
                    alertaModoMae = new AlertaDialog()
                            .setBotaoOK(R.string.Testar)
                            .setBotaoCancel(R.string.Cancelar)
                            .setTitulo(R.string.Alarme_adicionado_com_sucesso)
                            .setMensagem(R.string.Gostaria_de_testar_a_conexao_pela_internet);
                }

                alertaModoMae.setCallback(this).show(getSupportFragmentManager(), "AddAlarmeActivity.modoMaeAlerta");

            } else {
                // The installation did not end up activated, or it has a cloud link, so the prompt
                // is dropped for good.
                installModoMae = null;
            }
        }

    }

    @Override
    public void onConfigSyncFinish(boolean forcadaPeloUsuario) {
        super.onConfigSyncFinish(forcadaPeloUsuario);
        reiniciarRepetirDiscovery();
    }

    @Override
    public void onDiscoveryError(AppException e) {
        super.onDiscoveryError(e);
        // A new dialog is built for each discovery error, carrying the exception's localized
        // message.
        new AlertaDialog()
                .setTitulo(R.string.Erro_procurando_alarmes_na_rede)
                .setMensagem(e.getLocalizedMessage(this))
                .show(getSupportFragmentManager(), "AddAlarmeActivity.discoveryAlerta");
    }

    @Override
    public void onDiscoveryFind(EquipamentoData equipamento) {
        super.onDiscoveryFind(equipamento);

        Config config = memoryStorage.getConfig();
        if (config == null) {
            return;
        }

        //Atualiza o bloco DESATIVADO se esse alarme ja foi cadastrado no app
        InstalacaoData instalacao = config.alarmes.get(equipamento.numSerie);
        if (instalacao != null) {
            refreshAlarmeBloco(instalacao);
        } else {
            log.write("Recarregando equipamento %s na tela", equipamento.numSerie);
            refreshEquipamentoBloco(equipamento);
        }

    }

    @Override
    public void onDiscoveryFinish() {
        super.onDiscoveryFinish();

        // This is where repetition happens: every finished run starts the next one until the flag
        // is cleared or Wi-Fi is lost.
        if (repetirDiscovery && reachability.temConexaoWifi()) {
            iniciarDirectDiscovery(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.item_refresh) {
            // The base handler then starts a sync through super.iniciarSincronizacao, which skips
            // this class's override, so the repetition enabled here stays on.
            resetDiscoveryWifi();
            reiniciarRepetirDiscovery();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // The base onRefresh then calls iniciarSincronizacao, which goes through this class's
        // override. If a sync starts, repetition is cancelled again, but the discovery just
        // started keeps running.
        resetDiscoveryWifi();
        reiniciarRepetirDiscovery();

        super.onRefresh();
    }


    @Override
    public void onAlertaClick(boolean confirmado) {

        //Callback diferente para o alerta de modo mãe
        if (alertaModoMae == null) {
            super.onAlertaClick(confirmado);
            return;
        }

        //Clicou sim, abre a tela de verificar conexões passando o user do install que está no modo mae
        if (confirmado && installModoMae != null) {
            log.write("Modo mae confirmado para %s, abrindo tela de verificar conexoes", installModoMae.user);

            Intent intentConexoes = new Intent(getApplicationContext(), ConexoesActivity.class);
            // Only the installation's user key is passed, together with stage 1 for the
            // connections screen.
            intentConexoes.putExtra("BaseInstallActivity.Instalacao", installModoMae.user);
            intentConexoes.putExtra("ConexoesActivity.EstagioModoMae", 1);
            startActivity(intentConexoes);
        }

        // Cleared on either answer, so the prompt is not offered again and later alert clicks go
        // back to the base handling.
        installModoMae = null;
        alertaModoMae = null;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("AddAlarmeActivity.repetirDiscovery", repetirDiscovery);

        if (installModoMae != null) {
            // Only the user key is saved; onLoadedConfig resolves it against the reloaded config.
            outState.putString("AddAlarmeActivity.installModoMae", installModoMae.user);
        }

        super.onSaveInstanceState(outState);
    }


}
