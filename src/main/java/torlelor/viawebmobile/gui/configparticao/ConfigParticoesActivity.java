/*
 * Shows one block for each of partitions 1 to 8 of the current install so the user can rename
 * them, and offers a refresh menu item that restarts synchronization. refreshBlocos runs a
 * revision pass on the adapter: it opens the revision, reuses or adds each partition block by its
 * ID, then closes the revision and logs the counts. Each block reads its data back through this
 * activity's install.
 */
package torlelor.viawebmobile.gui.configparticao;

import android.os.Bundle;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.BaseInstallActivity;

public class ConfigParticoesActivity extends BaseInstallActivity {

    @Override protected int getLayoutId() {
        return R.layout.config_particoes_activity;
    }

    @Override protected int getMenuId() {
        return R.menu.menu_refresh;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Conferir se deve cancelar a acitivy por algum motivo!
        if( cancelarActivity )
            return;

        super.setTitle(R.string.Editar_particoes);
        log.write("Tela de ConfigParticoes %s carregada!", userInstall);
    }

    protected @Override void refreshBlocos(Config config) {
        log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());
        blocosAdapter.iniciarRevisaoBlocos();

        // Partitions are numbered 1 to 8, and the ID built here matches the one each
        // ParticaoNomeBloco reports, so a block that already exists is refreshed in place rather
        // than added twice.
        for(int num=1; num<=8; num++) {
            String id = ParticaoNomeBloco.getID(num);

            ParticaoNomeBloco b = (ParticaoNomeBloco) blocosAdapter.procurarBloco(id);
            if( b != null ) {
                blocosAdapter.refreshBloco(b);
            } else {
                blocosAdapter.adicionarBloco( new ParticaoNomeBloco(this, num) );
            }
        }

        // The returned array is read as total, new, modified and removed, in that order, as the
        // log line shows.
        int revisados[] = blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)",
                revisados[0], revisados[1], revisados[2], revisados[3]);
    }

    public @Override boolean onOptionsItemSelected(MenuItem item) {
        if( item.getItemId() == R.id.item_refresh ) {
            Config config = memoryStorage.getConfig();
            // Synchronization starts only when memory storage holds a config; otherwise the tap is
            // consumed with nothing happening.
            if( config != null ) {
                super.iniciarSincronizacao(config, true);
            }
            // Returns true whether or not a sync was started, so the refresh item never reaches
            // the superclass handler.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
