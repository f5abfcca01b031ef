/*
 * Builds the alarm's connection-status screen as a list of blocks. After a successful config
 * check, it picks the main peripheral with the subclass test isPerifericoPrincipal and looks up
 * that peripheral's equipment model. refreshBlocos rebuilds the list inside one adapter revision
 * pass: headers, a clock block, a reloading block shown only while peripherals load, the
 * peripheral blocks, then the subclass blocks. It then starts the command control. The main
 * peripheral and model are recomputed after the config check, after the equipment query succeeds,
 * and after command control succeeds while peripherals were loading. The refresh menu item and
 * swipe-to-refresh both run refazerTestes.
 */
package torlelor.viawebmobile.gui.conexoes;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.ModeloEqtoData;
import torlelor.viawebmobile.viaweb.PerifericoData;

/**
 * Subclasses supply the main-peripheral test and their own blocks. The layout's root view must be
 * a SwipeRefreshLayout with id activityRootView.
 */
abstract class BaseConexoesActivity extends BaseCargaPerifActivity implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * The first peripheral in install.perifericos that isPerifericoPrincipal accepts, or null if
     * none matches.
     */
    PerifericoData perifericoPrincipal;
    /**
     * The model of perifericoPrincipal; null when that peripheral or consultarEqtosComerciais is
     * null.
     */
    ModeloEqtoData modeloEqtoPrincipal;
    private SwipeRefreshLayout swipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Returns before touching any views when the base class has flagged the activity for
        // cancellation.
        if (cancelarActivity) return;

        setTitle(R.string.Conexoes_do_alarme);

        // The found view is assigned as a SwipeRefreshLayout, so the layout from getLayoutId must
        // have that type at this id.
        swipeLayout = findViewById(R.id.activityRootView);

        swipeLayout.setOnRefreshListener(this);

        log.write("Tela de Conexoes %s carregada!", userInstall);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.conexoes_activity;
    }

    @Override
    protected int getMenuId()
    {
        return R.menu.menu_refresh;
    }

    @Override
    protected boolean verificarAlarmeConfig(Config alarmeConfig)
    {
        boolean result = super.verificarAlarmeConfig(alarmeConfig);

        // A failed check or a null config leaves the previous peripheral and model unchanged.
        if (result && alarmeConfig != null)
        {
            // Reset first so that a peripheral which no longer matches is not kept.
            perifericoPrincipal = null;

            // A null list counts as empty, so the loop is skipped and perifericoPrincipal stays
            // null.
            int qtdPerifericos = install.perifericos != null ? install.perifericos.size() : 0;

            for (int i = 0; i < qtdPerifericos; i++)
            {
                // valueAt walks the SparseArray in ascending key order, so the match with the
                // lowest key wins.
                PerifericoData perifericoData = install.perifericos.valueAt(i);

                if (isPerifericoPrincipal(perifericoData))
                {
                    perifericoPrincipal = perifericoData;

                    break;
                }
            }

            modeloEqtoPrincipal = perifericoPrincipal != null && consultarEqtosComerciais != null ? consultarEqtosComerciais.getModeloEqto(perifericoPrincipal) : null;
        }

        return result;
    }

    abstract boolean isPerifericoPrincipal(PerifericoData perifericoData);
    abstract void refreshAppBlocos(Config alarmeConfig);

    @Override
    protected void refreshBlocos(Config alarmeConfig)
    {
        if (install == null) return;

        log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());

        // Every block add, refresh or remove up to finalizarRevisaoBlocos falls inside this
        // revision pass.
        blocosAdapter.iniciarRevisaoBlocos();

        super.criarHeaderBloco(R.string.Diversos, 200);

        refreshHorarioBloco();

        super.criarHeaderBloco(R.string.Perifericos_da_instalacao, 300);

        refreshRecarregandoBloco();

        super.refreshPerifericosBlocos();

        // Subclass blocks are added inside the same pass, so the counts below include them.
        refreshAppBlocos(alarmeConfig);

        // Four counts come back, logged in order as total, new, modified and removed.
        int[] resultados = blocosAdapter.finalizarRevisaoBlocos();

        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos): iniciando CommandControl", resultados[0], resultados[1], resultados[2], resultados[3]);

        // With no commandControl, no extra refresh is set.
        if (commandControl != null)
        {
            super.setExtraRefresh(commandControl.iniciarExecucao(this, this));
        }
    }

    private void refreshHorarioBloco()
    {
        // The block is found by its string id and refreshed in place, so only one clock block is
        // ever added.
        HorarioBloco bloco = (HorarioBloco)blocosAdapter.procurarBloco("HorarioBloco");

        if (bloco != null)
        {
            blocosAdapter.refreshBloco(bloco);
        }
        else
        {
            blocosAdapter.adicionarBloco(new HorarioBloco(this));
        }
    }

    private void refreshRecarregandoBloco()
    {
        // For example, loading with no block adds one, not loading with a block removes it, and
        // the other two cases change nothing.
        boolean isRecarregando = super.verificarCargaPerifericos();

        RecarregandoBloco bloco = (RecarregandoBloco)blocosAdapter.procurarBloco("RecarregandoBloco");

        if (bloco != null)
        {
            if (!isRecarregando)
            {
                blocosAdapter.removerBloco(bloco);
            }
        }
        else if (isRecarregando)
        {
            blocosAdapter.adicionarBloco(new RecarregandoBloco(this));
        }
    }

    void refazerTestes(boolean iniciarComCargaPeriferico)
    {
        if (install != null)
        {
            // An empty peripheral list becomes null. A null or non-empty list instead sets
            // consultarModelosNuvem.
            if (install.perifericos != null && install.perifericos.size() == 0)
            {
                install.perifericos = null;
            }
            else
            {
                consultarModelosNuvem = true;
            }

            install.temSuporteAno = null;
        }

        Config alarmeConfig = memoryStorage.getConfig();

        // Without a config, or when the flag is false, only the install fields above are reset.
        if (alarmeConfig != null && iniciarComCargaPeriferico)
        {
            super.iniciarSincronizacao(alarmeConfig, true);

            // The blocks are rebuilt right after synchronization starts, not when it ends.
            refreshBlocos(alarmeConfig);
        }
    }

    @Override
    public void onConsultarEqtosSuccess()
    {
        // The model is looked up again because the query results may now contain it; this happens
        // before delegating to super.
        modeloEqtoPrincipal = perifericoPrincipal != null && consultarEqtosComerciais != null ? consultarEqtosComerciais.getModeloEqto(perifericoPrincipal) : null;

        super.onConsultarEqtosSuccess();
    }

    @Override
    public void onCommandControlAguarde(String sincronizando, String carregando, int qtdPerifericos)
    {
        super.onCommandControlAguarde(sincronizando, carregando, qtdPerifericos);

        // For example, 3 peripherals turns "carregando" into "carregando 3"; with 1 or fewer the
        // text is unchanged. super already received the text without the count.
        if (qtdPerifericos > 1)
        {
            carregando += " " + qtdPerifericos;
        }

        RecarregandoBloco blocoRecarregando = (RecarregandoBloco)blocosAdapter.procurarBloco("RecarregandoBloco");

        if (blocoRecarregando != null)
        {
            blocoRecarregando.refreshAguarde(carregando);
        }

        HorarioBloco blocoHorario = (HorarioBloco)blocosAdapter.procurarBloco("HorarioBloco");

        if (blocoHorario != null)
        {
            blocoHorario.refreshAguarde(carregando);
        }
    }

    @Override
    public void onCommandControlSuccess()
    {
        // The peripheral list may have changed during loading, so the main peripheral is chosen
        // again just as in verificarAlarmeConfig.
        if (carregandoPerifericos)
        {
            perifericoPrincipal = null;

            int qtdPerifericos = install.perifericos != null ? install.perifericos.size() : 0;

            for (int i = 0; i < qtdPerifericos; i++)
            {
                PerifericoData perifericoData = install.perifericos.valueAt(i);

                if (isPerifericoPrincipal(perifericoData))
                {
                    perifericoPrincipal = perifericoData;

                    break;
                }
            }

            modeloEqtoPrincipal = perifericoPrincipal != null && consultarEqtosComerciais != null ? consultarEqtosComerciais.getModeloEqto(perifericoPrincipal) : null;
        }

        super.onCommandControlSuccess();
    }

    @Override
    public void onCommandControlFinish()
    {
        HorarioBloco blocoHorario = (HorarioBloco)blocosAdapter.procurarBloco("HorarioBloco");

        if (blocoHorario != null)
        {
            // The clock block checks whether programming is complete before the base class
            // finishes.
            blocoHorario.verificarConclusaoProgramacao();
        }

        super.onCommandControlFinish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.item_refresh)
        {
            refazerTestes(true);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh()
    {
        log.write("Swipe-to-refresh: zera o verificarConexoes e refaz os testes");

        refazerTestes(true);

        // The spinner stops right away, without waiting for the synchronization started by
        // refazerTestes.
        swipeLayout.setRefreshing(false);
    }
}
