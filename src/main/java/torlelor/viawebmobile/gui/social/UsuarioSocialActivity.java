/*
 * Screen that lists account actions and the user's smartphones as blocks. refreshBlocos runs after
 * the config loads, on restart, after an access query succeeds and after a successful delete. It
 * reviews the list between iniciarRevisaoBlocos and finalizarRevisaoBlocos, reusing blocks found
 * by ID and adding any that are missing, then queries the device list again. The edit menu item
 * turns on the contextual bar, whose delete item removes the selected blocks and calls
 * excluirDevices.
 */
package torlelor.viawebmobile.gui.social;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.BaseAcessoActivity;
import torlelor.viawebmobile.gui.bloco.BlocosAdapter;
import torlelor.viawebmobile.service.AcessoData;

public class UsuarioSocialActivity extends BaseAcessoActivity implements BlocosAdapter.MenuCabCallback {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this activity as the MenuCabCallback, so the bar's delete item reaches
        // onMenuItemClick.
        blocosAdapter.habilitarContextualActionBar(R.string.Selecionar_smartphones, R.menu.cab_excluir_x, this);

        log.write("Tela de usuario social carregada!");
    }

    @Override protected void onLoadedConfig(Config config) {
        super.onLoadedConfig(config);

        /* Escreve o nome do usuario no titulo da tela */
        if (config.nomeUser != null)
            super.setTitle(config.nomeUser);
        else
            super.setTitle(R.string.Usuario);

        /* Verifica os acessos dos alarmes */
        super.verificarAcessosAlarme(null, config);

        // Runs after the access check, so the blocks reflect its outcome.
        refreshBlocos(config);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onRestart() {
        super.onRestart();

        Config config = memoryStorage.getConfig();
        if (config != null) {
            /* Verifica os acessos dos alarmes */
            super.verificarAcessosAlarme(null, config);

            refreshBlocos(config);
        } else
            log.write("Erro: nao pode dar refresh porque config is null!");
    }

    /**
     * Every block that should stay on screen is touched between the two revisao calls. The log
     * reads the returned array as reviewed, new, modified and removed counts.
     */
    @Override protected void refreshBlocos(Config config) {
        log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());

        blocosAdapter.iniciarRevisaoBlocos();

        criarDeleteAccountBloco();

        super.criarHeaderBloco(R.string.Este_smartphone, 0);
        criarBurnBloco();
        criarLogoutBloco();

        // With no gerenciarAcessos yet, or no devices, the count is 0, so neither device blocks
        // nor the device header are created.
        SparseArray<AcessoData> devices = gerenciarAcessos != null ? gerenciarAcessos.devices : null;

        int nbMobiles = devices != null ? devices.size() : 0;

        // The device header is added only when the first access not flagged for exclusion is
        // found. A list whose accesses are all excluded gets no header.
        boolean headerCriado = false;

        for (int i = 0; i < nbMobiles ; i++) {

            AcessoData acesso = devices.valueAt(i);

            if (acesso.excluir)
                continue; /* nao criar bloco para acessos excluidos */

            if (!headerCriado) {
                super.criarHeaderBloco(super.getString(R.string.Smartphones_de_X,
                        config.nomeUser != null ? config.nomeUser : super.getString(R.string.Usuario)),
                        100);
                headerCriado = true;
            }

            // This device gets i+1 and others get i+101. For example, index 2 gives 3 or 103. The
            // headers use 0 and 100.
            final int bull;
            if(acesso.esteDevice)
                bull = i + 1;
            else
                bull = i + 101;

            refreshDeviceBloco(acesso, bull);
        }

        /* Finaliza a revisao */
        int[] stats = blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)",
                stats[0], stats[1], stats[2], stats[3]);

        // Passes false, unlike the refresh menu item, which forces the query with true.
        super.consultarMeusDevices(false);
    }

    /**
     * A found block is only refreshed. A new block gets a null installation and idUser 0, so the
     * "this smartphone" text, which needs a non-null userInstall, never appears on this screen.
     */
    private void refreshDeviceBloco(AcessoData device, int bull){
        // tentar encontrar o bloco, se nao tiver criar um novo
        DispositivoBloco dispBloco = (DispositivoBloco) blocosAdapter.procurarBloco(DispositivoBloco.getID(device));

        if(dispBloco != null)
            blocosAdapter.refreshBloco(dispBloco);
        else
            blocosAdapter.adicionarBloco(new DispositivoBloco(this, bull, device, null, 0));
    }

    /**
     * The logout, burn and delete-account blocks are created once and then kept through later
     * reviews, because they have fixed IDs.
     */
    private void criarLogoutBloco() {
        // tentar encontrar o bloco, se nao tiver criar um novo
        LogoutBloco logoutBloco = (LogoutBloco) blocosAdapter.procurarBloco(LogoutBloco.ID);

        if(logoutBloco == null)
            blocosAdapter.adicionarBloco(new LogoutBloco(this));
    }

    private void criarBurnBloco() {
        // tentar encontrar o bloco, se nao tiver criar um novo
        BurnBloco burnBloco = (BurnBloco) blocosAdapter.procurarBloco(BurnBloco.ID);

        if(burnBloco == null)
            blocosAdapter.adicionarBloco(new BurnBloco(this));
    }

    private void criarDeleteAccountBloco() {
        // tentar encontrar o bloco, se nao tiver criar um novo
        DeleteAccBloco delAccBloco = (DeleteAccBloco) blocosAdapter.procurarBloco(DeleteAccBloco.ID);

        if(delAccBloco == null)
            blocosAdapter.adicionarBloco(new DeleteAccBloco(this));
    }

    /**
     * Each successful access query rebuilds the blocks from the current config, when one exists.
     */
    @Override
    public void onGerenciarAcessosSuccess() {
        super.onGerenciarAcessosSuccess();

        // Finalizou uma consulta de gestao de acessos, refresh nos blocos!
        Config config = memoryStorage.getConfig();
        if (config != null)
            refreshBlocos(config);
    }

    /* ---------------------------------------------------------------------------------------------
                                                    Menu
       ---------------------------------------------------------------------------------------------
     */
    @Override protected int getMenuId() {
        return R.menu.menu_edit_refresh;
    }

    /**
     * Edit enables the contextual delete bar. Refresh starts a forced sync and a forced device
     * query, but only when a config is loaded.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_edit: /* habilitar menu de excluir */
                blocosAdapter.ativarCAB(this);
                return true;
            case R.id.item_refresh: /* forcar consulta */
                Config config = memoryStorage.getConfig();
                if (config != null) {
                    super.iniciarSincronizacao(config, true);
                    super.consultarMeusDevices(true);
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /* ---------------------------------------------------------------------------------------------
                                                Menu Contextual
       ---------------------------------------------------------------------------------------------
     */
    @Override
    public boolean onMenuItemClick(int itemID) {
        // The blocks are rebuilt only when excluirDevices returns true. With nothing selected,
        // only a log line is written.
        if (itemID == R.id.item_excluir_x) {
            int nbDel = blocosAdapter.deleteSelected();
            if (nbDel > 0) {
                log.write("%d blocos selecionados para excluir", nbDel);

                if (super.excluirDevices()) {
                    Config config = memoryStorage.getConfig();
                    if (config != null)
                        refreshBlocos(config);
                }
            } else
                log.write("Nenhum bloco selecionado para excluir!");

            return true;
        }

        // Any other item is not handled here.
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.usuario_social_activity;
    }
}
