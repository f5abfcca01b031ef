/*
 * Lists one ConfigZonaBloco for each zone, numbered from 1 up to the installation's minimum zone
 * count, and lets the user start a sync from the menu. Blocks are revised through the shared
 * adapter between iniciarRevisaoBlocos and finalizarRevisaoBlocos, each one found by its per-zone
 * ID or created if missing.
 */
package torlelor.viawebmobile.gui.configzona;

import android.os.Bundle;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.BaseInstallActivity;

public class ConfigZonasActivity extends BaseInstallActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A cancelled activity skips setting the title and writing the log line.
        if (cancelarActivity) return;
        //ActionBar-----------------------------------------------------------------------------
        super.setTitle(R.string.Editar_zonas);
        log.write("Tela de ConfigZonas %s carregada!", userInstall);
    }

    @Override
    protected void refreshBlocos(Config config) {
        // Without install there are no zones to list, so the revision is never opened.
        if (install == null) return;
        log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());
        blocosAdapter.iniciarRevisaoBlocos();

        // Zones run from 1 to the count inclusive. A count of 8 gives blocks 1 through 8, while a
        // count of 0 or less adds none.
        int qtdeZonas = install.getQtdeMinZonas();
        for (int i = 1; i <= qtdeZonas; ++i) {
            ConfigZonaBloco configZonaBloco = (ConfigZonaBloco) blocosAdapter
                    .procurarBloco(ConfigZonaBloco.getID(i));
            if (configZonaBloco != null) {
                blocosAdapter.refreshBloco(configZonaBloco);
            } else {
                configZonaBloco = new ConfigZonaBloco(this, i);
                blocosAdapter.adicionarBloco(configZonaBloco);
            }
        }

        // The counts are total revised, new, modified and removed, in that order.
        int[] contagem = blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)",
                contagem[0], contagem[1], contagem[2], contagem[3]);
    }

    //Menu---------------------------------------------------------------
    @Override
    protected int getMenuId(){
        return R.menu.menu_refresh;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh item starts a sync with true as the second argument. The click is consumed
        // even when no config exists.
        if (item.getItemId() == R.id.item_refresh) {
            Config config = memoryStorage.getConfig();
            if (config != null) {
                super.iniciarSincronizacao(config, true);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.config_zonas_activity;
    }

}
