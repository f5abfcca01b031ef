/*
 * Lists one name block for each user slot, from 1 to the install's minimum user count.
 * `refreshBlocos` reuses blocks found by ID and adds the missing ones between the adapter's begin
 * and finish revision calls. A refresh menu item starts a synchronisation with the current config.
 */
package torlelor.viawebmobile.gui.configusuario;

import android.os.Bundle;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.BaseInstallActivity;

public class ConfigUsuariosActivity extends BaseInstallActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (super.cancelarActivity) {
            return;
        }

        super.setTitle(R.string.Editar_usuarios);

        log.write("Tela de ConfigUsuarios %s carregada!", userInstall);
    }

    /* Metodos sobrecarregados para implementar codigo especifico desta atividade */
    @Override
    protected void refreshBlocos(Config config) {
        // Without an install there is no user count, so the blocks are left as they are.
        if (install == null) {
            return;
        }

        log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());
        blocosAdapter.iniciarRevisaoBlocos();

        int qtMinUsuarios = super.install.getQtdeMinUsuarios();
        // For a minimum of 3 this covers IDs "UsuarioNomeBloco1" to "UsuarioNomeBloco3". A count
        // of 0 or less creates no blocks.
        for (int i = 1; i <= qtMinUsuarios; i++) {
            UsuarioNomeBloco bloco = (UsuarioNomeBloco) blocosAdapter.procurarBloco(UsuarioNomeBloco.getID(i));
            if (bloco != null) {
                blocosAdapter.refreshBloco(bloco);
            } else {
                bloco = new UsuarioNomeBloco(this, i);
                blocosAdapter.adicionarBloco(bloco);
            }
        }

        int[] resRefresh = blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", resRefresh[0], resRefresh[1], resRefresh[2], resRefresh[3]);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.config_usuarios_activity;
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_refresh;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The tap is consumed even when the config is null, in which case no sync starts.
        if (item.getItemId() == R.id.item_refresh) {
            Config config = super.memoryStorage.getConfig();
            if (config != null) {
                super.iniciarSincronizacao(config, true);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
