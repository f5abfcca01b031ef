/*
 * Channel list screen that adds only the add-channel block itself. Edit mode is a contextual
 * action bar in which the user selects blocks and deletes them. After a deletion the screen starts
 * a sync, and it rebuilds its blocks only when that sync call returns true.
 */
package torlelor.viawebmobile.gui.confignotif;

import android.os.Bundle;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.BlocosAdapter;

public class ConfigChannelsActivity extends BaseConfigChannelsActivity
                                    implements BlocosAdapter.MenuCabCallback
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // If the base onCreate marked the activity for cancelling, the action bar is not set up.
        if (cancelarActivity) return;

        // This activity is passed as the callback, so clicks on the bar's menu reach
        // onMenuItemClick.
        blocosAdapter.habilitarContextualActionBar(R.string.Selecionar_categorias, R.menu.cab_excluir_x, this);
    }

    @Override
    void refreshAppBlocos(Config config)
    {
        refreshChannelAddBloco();
    }

    private void refreshChannelAddBloco()
    {
        ConfigChannelAddBloco b = (ConfigChannelAddBloco) blocosAdapter.procurarBloco(ConfigChannelAddBloco.ID);
        if (b != null) blocosAdapter.refreshBloco(b);
        else blocosAdapter.adicionarBloco(new ConfigChannelAddBloco(this));
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
        if (id == R.id.item_edit)
        {
            // The edit menu item switches the list into selection mode.
            blocosAdapter.ativarCAB(this);
            return true;
        }
		return super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onMenuItemClick(int menuItemId)
    {
        if (menuItemId == R.id.item_excluir_x)
        {
            Config config = memoryStorage.getConfig();
            // The config is checked before deleting, so no blocks are removed when no sync could
            // follow.
            if (config == null) {
                log.write("Menu CAB clicado, mas ERRO config retornado pelo memoryStorage is null!!");
                return false;
            }
            // deleteSelected returns how many blocks it deleted; when that is zero the method only
            // logs.
            int excluidos = blocosAdapter.deleteSelected();
            if (excluidos > 0) {
                log.write("%d blocos selecionados para excluir, excluindo", excluidos);
                if (iniciarSincronizacao(config,false))
                    refreshBlocos(config);
            }
            else log.write("Nenhum bloco selecionado para excluir!");
            return true;
        }
        // Other bar items are not handled here.
        return false;
    }

    @Override
    protected int getMenuId()
    {
        return R.menu.menu_edit_refresh;
    }
}
