/*
 * Lists the installation's customized eventos, one ConfigEventoBloco each, followed by a
 * ConfigEventoAddBloco for creating a new one. The edit menu item turns on the adapter's
 * contextual action bar, and its delete action removes the selected blocos, then synchronizes and
 * rebuilds the list. The refresh item starts a synchronization with the config held in
 * memoryStorage.
 */
package torlelor.viawebmobile.gui.configevento;

import android.os.Bundle;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.EventoData;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.BlocosAdapter;

public class ConfigEventosActivity extends BaseInstallActivity
                        implements BlocosAdapter.MenuCabCallback
{
    @Override
    protected int getLayoutId()
    { return R.layout.config_eventos_activity; }

    @Override
    protected int getMenuId()
    { return R.menu.menu_edit_refresh; }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // cancelarActivity is checked after the base onCreate, and when set the title, action bar
        // and log are skipped.
        super.onCreate(savedInstanceState);

        if (cancelarActivity)
            return;

        super.setTitle(R.string.Personalizar_eventos);
        // Registers this activity as the MenuCabCallback, so the delete action comes back to
        // onMenuItemClick.
        blocosAdapter.habilitarContextualActionBar(R.string.Selecionar_eventos, R.menu.cab_excluir_x, this);

        log.write("Tela de ConfigEventos %s carregada!", userInstall);
    }

    @Override
    protected void refreshBlocos(Config config)
    {
        if (install == null)
            return;

        log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());
        blocosAdapter.iniciarRevisaoBlocos();

        // Blocos are matched by the code-based id, so an evento that is still there keeps its
        // bloco, and a new one gets a fresh bloco.
        for (int i=0, size=install.eventos.size(); i<size; i++)
        {
            EventoData componente = install.eventos.valueAtIndex(i);
            refreshEventoBloco(componente);
        }

        // Refreshed after the evento blocos, so the add bloco is the last one revised.
        refreshEventoAddBloco();

        int[] revisionResult = blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)",
                revisionResult[0], revisionResult[1], revisionResult[2], revisionResult[3]);
    }

    private void refreshEventoBloco(EventoData evento)
    {
        ConfigEventoBloco bloco =  (ConfigEventoBloco)blocosAdapter.procurarBloco(ConfigEventoBloco.getID(evento));

        if (bloco != null)
        { blocosAdapter.refreshBloco(bloco); }
        else
        {
            bloco = new ConfigEventoBloco(this, evento);
            blocosAdapter.adicionarBloco(bloco);
        }
    }

    private void refreshEventoAddBloco()
    {
        ConfigEventoAddBloco bloco = (ConfigEventoAddBloco)blocosAdapter.procurarBloco(ConfigEventoAddBloco.ID);

        if (bloco != null)
            blocosAdapter.refreshBloco(bloco);
        else
            blocosAdapter.adicionarBloco(new ConfigEventoAddBloco(this));
    }

    @Override
    public boolean onMenuItemClick(int menuItemId)
    {
        switch(menuItemId)
        {
            case R.id.item_excluir_x:
                Config config = memoryStorage.getConfig();
                if (config==null)
                {
                    log.write("Menu CAB clicado, mas ERRO config retornado pelo memoryStorage is null!!");
                    return false;
                }

                // The count of selected blocos decides the outcome: zero only logs, while one or
                // more are deleted and synchronized.
                int selecionados = blocosAdapter.deleteSelected();
                if (selecionados > 0)
                {
                    log.write("%d blocos selecionados para excluir, excluindo", selecionados);
                    // Marcar blocos para exclusao, sincronizar
                    if ( super.iniciarSincronizacao(config, false) )
                        this.refreshBlocos(config);
                }
                else
                    log.write("Nenhum bloco selecionado para excluir!");
                // Returns true even when nothing was selected. Only a missing config, or an
                // unknown item, returns false.
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.item_edit:
                // The edit item only turns on selection mode; deleting happens later through
                // onMenuItemClick.
                blocosAdapter.ativarCAB(this);
                return true;
            case R.id.item_refresh:
                Config config = memoryStorage.getConfig();
                if (config!=null)
                    super.iniciarSincronizacao(config, true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
