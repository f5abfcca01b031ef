/*
 * Builds and updates the diagnostic screen of one alarm installation. The screen has a connection
 * section, one block per siren, the power-supply block and, on Android P and later, a
 * background-restriction block. refreshBlocos runs as a revision pass over the block adapter: it
 * reuses blocks found by ID and adds missing ones, then queues status requests on commandControl
 * and starts it. Wi-Fi and internet changes re-run that pass with the config from memoryStorage.
 * The refresh menu item and swipe-to-refresh first clear the cached siren and power status and the
 * siren range, so every request is sent again.
 */
package torlelor.viawebmobile.gui.diagnostico;

import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;

import androidx.annotation.RequiresApi;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.BaseInstallActivity;

public class DiagnosticoActivity extends BaseInstallActivity
        implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeLayout;
    /**
     * Set once obterRecursos has been queued, so later passes don't ask for resources again until
     * recarregarStatus clears it.
     */
    private boolean recursosObtidos = false;
    /**
     * Lowest and highest siren numbers seen so far. The starting pair 999/-1 is an empty range
     * (first > last), so no siren request is made until the loop has seen a siren.
     */
    private int primeiraSirene = 999;
    private int ultimaSirene = -1;

    //========================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base onCreate sets cancelarActivity, title, swipe listener and log are all
        // skipped.
        if (cancelarActivity) return;

        super.setTitle(R.string.Diagnostico);

        //----------
        swipeLayout = super.findViewById(R.id.activityRootView);
        swipeLayout.setOnRefreshListener(this);

        log.write("Tela de Diagnostico %s carregada!", userInstall);
    }//onCreate()

    //========================================
    @Override
    protected void refreshBlocos(Config config) {
        // Returning before iniciarRevisaoBlocos keeps it paired with finalizarRevisaoBlocos.
        if (install == null) return;
        log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());
        // Every block found, refreshed or added from here until finalizarRevisaoBlocos belongs to
        // this revision. That call returns four counters, logged below as revised, new, modified
        // and removed.
        blocosAdapter.iniciarRevisaoBlocos();

        //----------
        if((! recursosObtidos) && commandControl != null && (! commandControl.estaProcessando())) {
            commandControl.obterRecursos();
            recursosObtidos = true;
        }

        //----------
        super.criarHeaderBloco(R.string.Conexao_com_o_alarme, 0);

        refreshTipoConexaoBloco();
        criarConexoesBloco();

        //----------
        Integer qtde = install.getQtdeSirenes();
        boolean solicitarStatusSirene = false;

        // A null count is taken as zero sirens: no header, no siren blocks, and the range stays
        // empty.
        if(qtde == null) qtde = 0;
        if(qtde > 0) super.criarHeaderBloco(R.string.Sirenes, 100);

        for(int i = 1; i <= qtde; i++) {
            refreshSireneBloco(i);
            
            // A new request is needed when there is no status array at all, or when a siren's
            // status is missing and its number lies outside the range already seen. Example: with
            // 1..3 seen, a siren 2 without status doesn't trigger it, but a new siren 4 does.
            if(install.saidasStatus == null
            || (install.saidasStatus.get(i) == null && (i < primeiraSirene || i > ultimaSirene))) {
                solicitarStatusSirene = true;
            }

            // Widen the range. On a first pass with 3 sirens it goes from 999/-1 to 1/3.
            if(i < primeiraSirene) primeiraSirene = i;
            if(i > ultimaSirene) ultimaSirene = i;
        }//for

        //----------
        super.criarHeaderBloco(R.string.Fontes_de_energia, 200);

        //Temos apenas uma fonte no alarme: a fonte primaria
        refreshFonteBloco(1);

        // Standby buckets exist only from Android P, so this section and its block are added only
        // there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            super.criarHeaderBloco(R.string.Estado_em_background, 300);
            this.refreshBucketState();
        }

        //----------
        int[] contadores = blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos): iniciando CommandControl", contadores[0], contadores[1], contadores[2], contadores[3]);

        // Requests are queued only while commandControl is idle; otherwise they wait for a later
        // pass.
        if(commandControl != null && ! commandControl.estaProcessando()) {
            //Ha sirene sem status: descarta os status atuais para pedir todos de novo
            if(solicitarStatusSirene && install.saidasStatus != null && install.saidasStatus.size() > 0) {
                install.saidasStatus = null;
            }

            // One request covers the whole range, e.g. sirens 1..4 give obterStatusSirenes(1, 4).
            // The empty array put in place then marks it as sent, so the next pass doesn't repeat
            // it.
            if(install.saidasStatus == null && primeiraSirene <= ultimaSirene) {
                commandControl.obterStatusSirenes(primeiraSirene, ultimaSirene);
                install.saidasStatus = new SparseArray<>();
            }

            //----------
            if(install.fontesStatus == null) {
                // The single power supply is number 1; the same empty-array marker stops a repeat
                // request.
                commandControl.obterStatusFontes(1, 1);
                install.fontesStatus = new SparseArray<>();
            }

            //----------
            boolean iniciouCommand = commandControl.iniciarExecucao(this, this);
            super.setExtraRefresh(iniciouCommand);

            if(iniciouCommand) {
                this.refreshTipoConexaoBloco();
            }
        }
    }//refreshBlocos()

    //========================================
    private void refreshTipoConexaoBloco() {
        // Find-or-create: an existing block is refreshed in place, otherwise a new one is added.
        // The new block's constructor already fills its text.
        TipoConexaoBloco bloco = (TipoConexaoBloco)blocosAdapter.procurarBloco(TipoConexaoBloco.ID);

        if(bloco != null) blocosAdapter.refreshBloco(bloco);
        else blocosAdapter.adicionarBloco(new TipoConexaoBloco(this));
    }//refreshTipoConexaoBloco()

    //========================================
    private void criarConexoesBloco() {
        //Como nao muda (eh sempre o mesmo) procura apenas para criar ou nao
        ConexoesBloco bloco = (ConexoesBloco)blocosAdapter.procurarBloco(ConexoesBloco.ID);
        if (bloco == null) {
            blocosAdapter.adicionarBloco(new ConexoesBloco(this));
        }
    }//criarConexoesBloco()

    //========================================
    private void refreshSireneBloco(int pNumero) {
        SireneBloco bloco = (SireneBloco)blocosAdapter.
                procurarBloco(SireneBloco.getID(pNumero));

        if(bloco != null) blocosAdapter.refreshBloco(bloco);
        else blocosAdapter.adicionarBloco(new SireneBloco(this, pNumero));
    }//refreshSireneBloco()

    //========================================
    private void refreshFonteBloco(int pNumero) {
        FonteBloco bloco = (FonteBloco)blocosAdapter.
                procurarBloco(FonteBloco.getID(pNumero));

        if(bloco != null) blocosAdapter.refreshBloco(bloco);
        else blocosAdapter.adicionarBloco(new FonteBloco(this, pNumero));
    }//refreshFonteBloco()

    //========================================
    @RequiresApi(api = Build.VERSION_CODES.P)
    private void refreshBucketState() {
        // @RequiresApi only marks the requirement; this runtime check is what skips older
        // versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            RestricaoBloco bloco = (RestricaoBloco)blocosAdapter.
                    procurarBloco(RestricaoBloco.ID);

            if(bloco != null) blocosAdapter.refreshBloco(bloco);
            else blocosAdapter.adicionarBloco(new RestricaoBloco(this));
        }
    }//refreshBucketState()

    //========================================
    private void recarregarStatus() {
        // Resets the flag, both caches and the siren range to their starting values, then runs a
        // full pass. That pass re-queues resources, all siren statuses and the power status,
        // provided commandControl is idle.
        recursosObtidos = false;
        if(install != null) {
            install.saidasStatus = null;
            install.fontesStatus = null;
        }
        primeiraSirene = 999;
        ultimaSirene = -1;

        // Without a config the caches stay cleared and the requests wait for a later pass.
        Config config = memoryStorage.getConfig();
        if(config != null) refreshBlocos(config);
    }//recarregarStatus()

    //========================================
    @Override
    public void onWifiConnectionChanged(boolean isWifiConnected) {
        super.onWifiConnectionChanged(isWifiConnected);

        // The connection type shown, and whether blocks may request status, depend on
        // connectivity, so the whole pass is re-run.
        Config config = memoryStorage.getConfig();
        if(config == null) {
            log.write("Conexao wifi mudou, mas ERRO config retornado pelo memoryStorage is null!!");
            return;
        }

        refreshBlocos(config);
    }//onWifiConnectionChanged()

    //========================================
    @Override
    public void onInternetConnectionChanged(boolean isInternetConnected) {
        super.onInternetConnectionChanged(isInternetConnected);

        Config config = memoryStorage.getConfig();
        if(config == null) {
            log.write("Conexao internet mudou, mas ERRO config retornado pelo memoryStorage is null!!");
            return;
        }

        refreshBlocos(config);
    }//onInternetConnectionChanged()

    //========================================
    @Override
    public void onCommandControlAguarde(String command, String ip, int segundosAteExpirar) {
        super.onCommandControlAguarde(command, ip, segundosAteExpirar);

        // Hands the command name and seconds left to the connection block for its countdown text.
        TipoConexaoBloco bloco = (TipoConexaoBloco)blocosAdapter.procurarBloco(TipoConexaoBloco.ID);
        if(bloco != null) bloco.refreshAguarde(command, segundosAteExpirar);
    }//onCommandControlAguarde()

    //========================================
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.item_refresh) {
            recarregarStatus();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }//onOptionsItemSelected()

    //========================================
    @Override
    public void onRefresh() {
        log.write("Swipe-to-refresh: zera o diagnostico e reenvia os comandos");

        recarregarStatus();
        // The swipe indicator stops at once; the re-sent commands run through commandControl
        // instead.
        swipeLayout.setRefreshing(false);
    }//onRefresh()

    //========================================
    @Override
    protected int getLayoutId() { return R.layout.diagnostico_activity; }

    @Override
    protected int getMenuId() { return R.menu.menu_refresh; }
}//class
