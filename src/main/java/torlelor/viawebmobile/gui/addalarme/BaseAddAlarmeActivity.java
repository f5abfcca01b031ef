/*
 * Base screen for adding alarms: it provides the layout, the edit and refresh menu,
 * swipe-to-refresh and a selection mode for deleting alarms. refreshBlocos applies the block order
 * stored in the config under "AddAlarme", opens a revision pass on the adapter, lets the subclass
 * add or refresh its blocks through refreshAppBlocos, and closes the pass, logging the counts.
 * Each sync callback and each manual refresh rebuilds the list from the config in memoryStorage.
 * Deletion runs in this order: the selection menu item, then a confirmation dialog, then
 * deleteSelected, then a forced sync.
 */
package torlelor.viawebmobile.gui.addalarme;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoAtivo;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.BaseDiscoveryActivity;
import torlelor.viawebmobile.gui.bloco.BlocosAdapter;
import torlelor.viawebmobile.gui.util.AlertaDialog;

public abstract class BaseAddAlarmeActivity extends BaseDiscoveryActivity
        implements BlocosAdapter.MenuCabCallback, AlertaDialog.AlertaCallback, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeLayout;
    private AlertaDialog alertaDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.add_alarme_activity;
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_edit_refresh;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.Outros_alarmes);

        // The swipe layout is the root view of the screen's layout.
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.activityRootView);
        swipeLayout.setOnRefreshListener(this);

        //Habilitar o ContextualActionBar (CAB), modo de edição com seleção para exclusão
        blocosAdapter.habilitarContextualActionBar(R.string.Selecionar_alarmes, R.menu.cab_excluir_x, this);

        log.write("Tela de adicionar alarme carregada!");

        // A confirmation dialog restored after recreation gets this activity as its callback
        // again.
        alertaDialog = (AlertaDialog) getSupportFragmentManager().findFragmentByTag("BaseAddAlarmeActivity.excluirAlerta");
        if (alertaDialog != null) {
            alertaDialog.setCallback(this);
        }
    }



    /*===================== MONTA LISTA DE BLOCOS PARA A TELA =====================*/


    @Override
    protected void onLoadedConfig(Config config) {
        super.onLoadedConfig(config);
        refreshBlocos(config);
    }

    /**
     * The config must not be null, because it is read directly; every caller in this class and its
     * subclass checks for null first.
     */
    public void refreshBlocos(Config config) {
        log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());

        //Adiciona na lista os blocos ja ordenados de acordo com a config
        blocosAdapter.configurarOrdemBlocos(config, config.obterCriarGeralOrdem("AddAlarme"));
        blocosAdapter.iniciarRevisaoBlocos();


        //Cria os blocos específicos da tela
        refreshAppBlocos(config);

        // The logged order shows the layout of stats: total, new, modified and removed blocks for
        // this pass.
        int[] stats = blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", stats[0], stats[1], stats[2], stats[3]);

    }

    abstract void refreshAppBlocos(Config config);

    /**
     * The block is looked up by the installation's user. An existing block is refreshed when the
     * installation is DESATIVADO or ATIVADO and removed for any other state. A new block is added
     * only for DESATIVADO.
     */
    void refreshAlarmeBloco(InstalacaoData installacao) {

        final boolean desativada = (installacao.getAtivo() == InstalacaoAtivo.DESATIVADO);
        InstalacaoDesativadaBloco installBloco = (InstalacaoDesativadaBloco) blocosAdapter.procurarBloco(installacao.user);

        if (installBloco != null) {
            if (desativada || installacao.getAtivo() == InstalacaoAtivo.ATIVADO) {
                blocosAdapter.refreshBloco(installBloco);
            } else {
                blocosAdapter.removerBloco(installBloco);
            }
        } else if (desativada) {
            installBloco = new InstalacaoDesativadaBloco(this, installacao, getConfigSync());
            blocosAdapter.adicionarBloco(installBloco);
        }
    }

    @Override
    public void onConfigSyncError(AppException e, boolean forcadaPeloUsuario) {
        //Atualiza os blocos para parar de "girar" e mostrar a exceção
        Config config = memoryStorage.getConfig();
        if (config != null) {
            log.write("Deu erro na sincronizacao, pare de girar e mostre o erro");
            refreshBlocos(config);
        }  else {
            log.write("Deu erro na sincronizacao, mas ERRO config retornado pelo memoryStorage is null!!");
        }

        // The error dialog is shown even when the config is null and the list could not be
        // refreshed.
        new AlertaDialog()
                .setTitulo(R.string.Erro_adicionando_alarme_na_nuvem)
                .setMensagem(e.getLocalizedMessage(this))
                .show(getSupportFragmentManager(), "BaseAddAlarmeActivity.addNuvemAlerta");
    }

    @Override
    public void onConfigSyncSuccess(boolean forcadaPeloUsuario) {
        super.onConfigSyncSuccess(forcadaPeloUsuario);

        //Atualiza os blocos para mostrar a instalação adicionada
        Config config = memoryStorage.getConfig();
        if (config != null) {
            refreshBlocos(config);
        }

    }

    @Override
    public void onConfigSyncFinish(boolean forcadaPeloUsuario) {
        super.onConfigSyncFinish(forcadaPeloUsuario);

        //Atualiza os blocos "Adicionar Cloud" para parar o spinner
        Config config = memoryStorage.getConfig();
        if (config != null) {
            log.write("Fim da sincronizacao, pare de girar");
            refreshBlocos(config);
        }

    }


    /*===================== BLOCO DE SINCRONIZAÇÃO MANUALMENTE COM CLOUD =====================*/


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // This calls super.iniciarSincronizacao, so the subclass's iniciarSincronizacao
            // override is skipped on this path.
            case R.id.item_refresh:

                final Config config = memoryStorage.getConfig();
                if (config != null) {
                    super.iniciarSincronizacao(config, true);
                    refreshBlocos(config);
                }
                // The item counts as handled even when no config was available.
                return true;

            case R.id.item_edit:
                blocosAdapter.ativarCAB(this);
                return true;

        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onRefresh() {
        final Config config = memoryStorage.getConfig();
        if (config == null) {
            log.write("Swipe-to-refresh, mas ERRO config retornado pelo memoryStorage is null!!");
            return;
        }

        //Começa a sincronização manual forcada pela tela
        log.write("Swipe-to-refresh: resincroniza com a nuvem");
        // The list is refreshed right after the sync starts, so blocks can show the sync in
        // progress.
        iniciarSincronizacao(config, true);
        refreshBlocos(config);
        // The swipe spinner is stopped at once; sync progress is shown by the blocks rather than
        // by the swipe indicator.
        swipeLayout.setRefreshing(false);
    }


    /*===================== ACTION MODE - EXCLUIR BLOCOS SELECIONADOS (NA LISTA) =====================*/


    @Override
    public boolean onMenuItemClick(int itemId) {

        if (itemId != R.id.item_excluir_x) {
            return false;
        }

        //Perguntar se o usuario quer confirmar a exclusão de N alarmes
        final int selecionados = blocosAdapter.getSelectedCount();
        // With nothing selected, no dialog is shown.
        if (selecionados <= 0) {
            log.write("Nenhum bloco selecionado para excluir!");
            return true;
        }

        log.write("%d blocos selecionados para excluir, usuario confirma?", selecionados);

        // The dialog is built once and reused; the message is set on every call because the
        // selection count changes.
        if (alertaDialog == null) {
            alertaDialog = new AlertaDialog()
                    .setBotaoOK(R.string.Excluir)
                    .setBotaoCancel(R.string.Cancelar);
        }

        // The count is passed twice: once to pick the plural form and once as the format argument.
        alertaDialog.setMensagem(super.getResources()
                .getQuantityString(R.plurals.Voce_ira_remover_X_alarmes_de_todos_os_seus_smartphones,
                        selecionados, selecionados));

        alertaDialog.setCallback(this).show(getSupportFragmentManager(), "BaseAddAlarmeActivity.excluirAlerta");

        return false;
    }


    @Override
    public void onAlertaClick(boolean confirmado) {

        //Usuário desistiu da exclusão
        if (!confirmado) {
            return;
        }

        final Config config = memoryStorage.getConfig();
        if (config == null) {
            log.write("Exclusao confirmada, mas ERRO config retornado pelo memoryStorage is null!!");
            return;
        }

        log.write("Marcando para excluir em definitivo");

        //Executa modo de exclusão no Adapter e cancela o CAB
        final int excluiuBloco = blocosAdapter.deleteSelected();
        blocosAdapter.fecharContextualActionBar();

        if (excluiuBloco <= 0) {
            return;
        }

        // The list is refreshed here only when a sync actually starts; otherwise the sync
        // callbacks do not run, and the list is not refreshed.
        if (iniciarSincronizacao(config, true)) {
            refreshBlocos(config);
        }
    }

}
