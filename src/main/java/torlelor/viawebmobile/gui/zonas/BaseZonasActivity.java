/*
 * Base screen for lists of zone blocks. It rebuilds one block per visible zone, tracks the lowest
 * and highest visible zone numbers, and decides when to ask the command control for the status of
 * that whole range. A range request is made when the installation has no status map, and the map
 * is then replaced by an empty one. Connection changes, the refresh menu item and swipe-to-refresh
 * all lead back to refreshBlocos; the latter two first clear the status map and the tracked range.
 */
package torlelor.viawebmobile.gui.zonas;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.ZonaData;
import torlelor.viawebmobile.gui.BaseAcessoActivity;
import torlelor.viawebmobile.gui.bloco.BlocosAdapter;

abstract class BaseZonasActivity extends BaseAcessoActivity
        implements BlocosAdapter.MenuCabCallback, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeLayout;
    /**
     * 999 and -1 form an empty range, so the first visible zone sets both bounds. primeiraZona <=
     * ultimaZona then means at least one visible zone was found.
     */
    private int primeiraZona = 999;
    private int ultimaZona = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // View setup is skipped when the base class has cancelled the activity.
        if (this.cancelarActivity) return;

        // tela ativa, swipe-to-refresh...
        this.swipeLayout = super.findViewById(R.id.swipeLayout);
        // Layouts without a dedicated swipe view use the root view as the swipe layout.
        if (this.swipeLayout == null) this.swipeLayout = super.findViewById(R.id.activityRootView);
        this.swipeLayout.setOnRefreshListener(this);

        // edit e ocultar
        this.blocosAdapter.habilitarContextualActionBar(R.string.Selecionar_zonas, R.menu.cab_edit_ocultar, this);
    }


    /**
     * Subclasses create or update the block for the given zone number.
     */
    abstract void refreshZonaBloco(int numero);

    @Override
    protected void refreshBlocos(Config config) {
        if (this.install == null) return;
        this.log.write("Iniciando revisao dos %d blocos da tela", this.blocosAdapter.getItemCount());
        this.blocosAdapter.configurarOrdemBlocos(config, this.install.obterCriarInstallOrdem("Zonas"));
        this.blocosAdapter.iniciarRevisaoBlocos();

        boolean obterStatusTodasZonas = false;
        int qtdeMinZonas = this.install.getQtdeMinZonas();
        // Zones run from 1 up to the installation's minimum zone count. A zone with no
        // configuration, or with no hidden value, counts as visible.
        for (int i = 1; i <= qtdeMinZonas; i++) {
            ZonaData zonaData = this.install.zonas.getID(i);
            Boolean oculta = (zonaData != null) ? zonaData.getOculta() : null;
            if ((oculta == null) || !oculta) {
                refreshZonaBloco(i);
                // A full request is needed when there is no status map, or when a zone lacks
                // status and lies outside the range tracked so far. With range 1..6 tracked, zone
                // 8 without status forces one; zone 4 without status does not.
                if ((this.install.zonasStatus == null) || ((this.install.zonasStatus.get(i) == null)
                        && ((i < this.primeiraZona) || (i > this.ultimaZona))))
                    obterStatusTodasZonas = true;
                if (i < this.primeiraZona) this.primeiraZona = i;
                if (i > this.ultimaZona) this.ultimaZona = i;
            }
        }

        int[] contadores = this.blocosAdapter.finalizarRevisaoBlocos();
        this.log.write("%d blocos revisados (%d novos, %d modificados, %d removidos): iniciando CommandControl",
                contadores[0], contadores[1], contadores[2], contadores[3]);
        // Range requests are planned only while the command control exists and is idle.
        if ((this.commandControl == null) || this.commandControl.estaProcessando()) return;

        // Discarding a non-empty map makes the branch below request the whole range again. For
        // example, it requests 1..8 after zones 7 and 8 became visible.
        if (obterStatusTodasZonas && (this.install.zonasStatus != null) && (this.install.zonasStatus.size() > 0))
            this.install.zonasStatus = null;

        if (this.install.zonasStatus == null) {
            if (this.primeiraZona <= this.ultimaZona)
                this.commandControl.obterStatusZonas(this.primeiraZona, this.ultimaZona);
            // The empty map marks the range request as made, so later passes do not request the
            // range again unless the map is cleared.
            this.install.zonasStatus = new SparseArray<>();
        }

        super.setExtraRefresh(this.commandControl.iniciarExecucao(this, this));
    }

    /**
     * Forgets all zone status and the tracked range, so the next refreshBlocos requests every
     * visible zone again. Blocks are rebuilt only when a configuration is available.
     */
    private void recarregarZonas() {
        if (this.install != null) {
            this.install.zonasStatus = null;
            this.primeiraZona = 999;
            this.ultimaZona = -1;
        }
        Config config = this.memoryStorage.getConfig();
        if (config != null) refreshBlocos(config);
    }

    @Override
    public void onWifiConnectionChanged(boolean connected) {
        super.onWifiConnectionChanged(connected);
        Config config = this.memoryStorage.getConfig();
        if (config == null) {
            this.log.write("Conexao wifi mudou, mas ERRO config retornado pelo memoryStorage is null!!");
            return;
        }
        refreshBlocos(config);
    }

    @Override
    public void onInternetConnectionChanged(boolean connected) {
        super.onInternetConnectionChanged(connected);
        Config config = this.memoryStorage.getConfig();
        if (config == null) {
            this.log.write("Conexao internet mudou, mas ERRO config retornado pelo memoryStorage is null!!");
            return;
        }
        refreshBlocos(config);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.item_edit) {
            this.blocosAdapter.ativarCAB(this);
            return true;

        } else if (itemId == R.id.item_refresh) {
            // Without a configuration nothing is reloaded, but the click is still consumed.
            Config config = this.memoryStorage.getConfig();
            if (config != null) {
                recarregarZonas();
                super.iniciarSincronizacao(config, true);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_edit_refresh;
    }


    // ##########  SwipeToRefresh  ##########

    @Override
    public void onRefresh() {
        this.log.write("Swipe-to-refresh: zera o alarme e reenvia os comandos");
        recarregarZonas();
        // The spinner is hidden right after recarregarZonas returns, not when the status replies
        // arrive.
        this.swipeLayout.setRefreshing(false);
    }


    // ##########  MenuCabCallback  ##########

    @Override
    public boolean onMenuItemClick(int menuId) {
        if (menuId == R.id.item_edit) {
            this.blocosAdapter.editSelected();
            return true;

        } else if (menuId == R.id.item_ocultar) {
            Config config = this.memoryStorage.getConfig();
            if (config == null) {
                this.log.write("Menu CAB clicado, mas ERRO config retornado pelo memoryStorage is null!!");
                return false;
            }

            // deleteSelected returns how many blocks changed. A synchronisation starts only when
            // that count is positive, and the blocks are rebuilt only if iniciarSincronizacao
            // returns true.
            int blocosModificados = this.blocosAdapter.deleteSelected();
            if (blocosModificados > 0) {
                this.log.write("%d blocos selecionados para desativar, desativando", blocosModificados);
                if (iniciarSincronizacao(config, false))
                    refreshBlocos(config);
            } else {
                this.log.write("Nenhum bloco selecionado para desativar!");
            }

            return true;
        }
        // Menu ids other than edit and hide are reported as unhandled.
        return false;
    }

}
