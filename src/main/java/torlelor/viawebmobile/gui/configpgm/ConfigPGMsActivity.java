/*
 * Lists every PGM of the installation as a block, followed by one "add PGM" block, in an order
 * stored under the key "ConfigPGMs". The edit menu item turns on a contextual action bar for
 * selecting blocks, and its delete action removes the selected PGMs, starts a sync and rebuilds
 * the list when the sync starts. The refresh item starts a sync from the stored config.
 */
package torlelor.viawebmobile.gui.configpgm;

import android.os.Bundle;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.PGMData;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.BlocosAdapter;

public class ConfigPGMsActivity extends BaseInstallActivity implements BlocosAdapter.MenuCabCallback
{
    public ConfigPGMsActivity() { super(); }


    @Override
    protected int getLayoutId()
    {
        return R.layout.config_pgms_activity;
    }


    @Override
    protected int getMenuId()
    {
        return R.menu.menu_edit_refresh;
    }


    // --------------------------------------------------------------------------------------------
    // onCreate()


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (this.cancelarActivity) return;

        super.setTitle(R.string.Editar_automacoes);
        // Registers this activity as the CAB callback, so the delete action arrives in
        // onMenuItemClick.
        this.blocosAdapter.habilitarContextualActionBar(R.string.Selecionar_automacoes, R.menu.cab_excluir_x, this);

        this.log.write("Tela de ConfigPGMs %s carregada!", this.userInstall);
    }


    // --------------------------------------------------------------------------------------------
    // refreshBlocos


    @Override
    protected void refreshBlocos(Config config)
    {
        // Without a loaded install there is nothing to list, and the current blocks are left
        // untouched.
        if (super.install == null) return;
        this.log.write("Iniciando revisao dos %d blocos da tela", this.blocosAdapter.getItemCount());

        // The ordering must be configured before the revision starts so that blocks added during
        // it follow the saved order.
        this.blocosAdapter.configurarOrdemBlocos(config, super.install.obterCriarInstallOrdem("ConfigPGMs"));
        this.blocosAdapter.iniciarRevisaoBlocos();

        // Exibe primeiro a configuracao de todas PGMs (a primeira deve "criar" o bloco e as subsequentes serao atualizadas)
        int size = super.install.pgms.size();
        for (int i = 0; i < size; i++)
        {
            // Procura pelo bloco pelo id dele
            PGMData pgm = super.install.pgms.valueAtIndex(i);
            // Each block is found by its per-id key, so a PGM seen on an earlier pass is refreshed
            // rather than duplicated.
            ConfigPGMBloco bloco = (ConfigPGMBloco)this.blocosAdapter.procurarBloco(ConfigPGMBloco.getID(pgm));
            if (bloco != null) this.blocosAdapter.refreshBloco(bloco);
            else this.blocosAdapter.adicionarBloco(new ConfigPGMBloco(this, pgm));
        }

        // Adiciona o bloco para adicionar uma nova PGM
        if (this.blocosAdapter.procurarBloco(ConfigPGMAddBloco.ID) == null)
            this.blocosAdapter.adicionarBloco(new ConfigPGMAddBloco(this));

        int[] res = this.blocosAdapter.finalizarRevisaoBlocos();
        this.log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", res[0], res[1], res[2], res[3]);
    }


    // --------------------------------------------------------------------------------------------
    // onOptionsItemSelected


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // The edit item only enters selection mode; nothing is deleted until the CAB action is
        // chosen.
        if (itemId == R.id.item_edit)
        {
            // Entra no modo contextual para selecionar alguma das PGMs que desejamos excluir
            this.blocosAdapter.ativarCAB(this);
            return true;
        }

        // Usuario clicou para atualizar, inicia a sincronizacao
        else if (itemId == R.id.item_refresh)
        {
            Config config = this.memoryStorage.getConfig();
            // Returns true even without a config, so the event counts as handled without a sync.
            if (config != null) super.iniciarSincronizacao(config, true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    // --------------------------------------------------------------------------------------------
    // onMenuItemClick


    @Override
    public boolean onMenuItemClick(int menuItemId)
    {
        // Only the delete action is handled; any other CAB item returns false.
        if (menuItemId == R.id.item_excluir_x)
        {
            // Obtem o config e exclui as PGMs selecionadas
            Config config = this.memoryStorage.getConfig();
            if (config == null)
            {
                this.log.write("Menu CAB clicado, mas ERRO config retornado pelo memoryStorage is null!!");
                return false;
            }

            // Se alguma PGM estiver selecionada, exclui-la (e refresh a tela!)
            int qtdMarcados = this.blocosAdapter.deleteSelected();
            if (qtdMarcados > 0)
            {
                this.log.write("%d blocos selecionados para excluir, excluindo", qtdMarcados);

                // Sincroniza e, se deu certo, exibe os blocos novamente
                if (super.iniciarSincronizacao(config, false)) this.refreshBlocos(config);
            }

            else this.log.write("Nenhum bloco selecionado para excluir!");

            return true;
        }
        return false;
    }
}
