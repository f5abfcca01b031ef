/*
 * Lists four control-type blocks for one PGM and returns the chosen type to the screen that opened
 * it. `onCreate` reads the PGM id and the selected control from saved state, falling back to the
 * launching intent, before running the base `onCreate`. `verificarAlarmeConfig` looks up the `pgm`
 * object again from the install each time the base check passes. `refreshBlocos` reuses or creates
 * one `ControleBloco` per type. On back or home the selection is set as an OK result, and
 * `onSaveInstanceState` writes the same keys that `onCreate` reads.
 */
package torlelor.viawebmobile.gui.configpgm.controles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.PGMData;
import torlelor.viawebmobile.gui.BaseInstallActivity;

public class ControlesActivity extends BaseInstallActivity {
    /**
     * Kept apart from `pgm` so the PGM can be looked up again by id. A value of 0 means no PGM.
     */
    private int idPGM;
    /**
     * Package-visible so `ControleBloco` can read it. It stays null until `verificarAlarmeConfig`
     * finds the PGM in the install.
     */
    PGMData pgm;
    /**
     * Written by the blocks when tapped or used. Null means nothing is selected.
     */
    public PGMData.TipoControle controleSelecionado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = super.getIntent();

        // Saved state wins. A missing or 0 saved value falls through to the intent extra.
        idPGM = savedInstanceState != null ? savedInstanceState.getInt(ControlesActivity.class.getSimpleName() + ".PGM", 0) : 0;
        if (idPGM == 0 && intent != null) {
            idPGM = intent.getIntExtra(ControlesActivity.class.getSimpleName() + ".PGM", 0);
        }

        // -1 is the default when the key is absent. The intent is consulted only when the saved
        // state yields null.
        controleSelecionado = savedInstanceState != null ?
                PGMData.TipoControle.rawValue(savedInstanceState.getInt(ControlesActivity.class.getSimpleName() + ".ControleSelecionado", -1)) :
                null;
        if (controleSelecionado == null && intent != null) {
            controleSelecionado = PGMData.TipoControle.rawValue(intent.getIntExtra(ControlesActivity.class.getSimpleName() + ".ControleSelecionado", -1));
        }

        super.onCreate(savedInstanceState);
        // When the base `onCreate` set `cancelarActivity`, the title and the load log are skipped.
        if (super.cancelarActivity) {
            return;
        }

        super.setTitle(R.string.Controle_de_acionamento);

        log.write("Tela de Controles de PGM carregada!");
    }

    @Override
    protected boolean verificarAlarmeConfig(Config config) {
        boolean verificado = super.verificarAlarmeConfig(config);
        if (verificado && config != null) {
            // Takes the id of the last resolved PGM first. If a lookup returns null, `pgm` becomes
            // null and `idPGM` keeps that id for the next lookup.
            if (pgm != null) {
                idPGM = pgm.idPGM;
            }
            if (idPGM != 0) {
                pgm = super.install.pgms.getID(idPGM);
            }
        }
        return verificado;
    }

    /* Metodos sobrecarregados para implementar codigo especifico desta atividade */
    @Override
    public void refreshBlocos(Config config) {
        log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());
        // Begin and finish bracket the revision. The returned array holds total, new, modified and
        // removed counts, in that order.
        blocosAdapter.iniciarRevisaoBlocos();

        // The four control types always appear in this fixed order.
        refreshControleBloco(PGMData.TipoControle.BUTTON, R.string.Botao);
        refreshControleBloco(PGMData.TipoControle.SLIDE, R.string.Deslizar);
        refreshControleBloco(PGMData.TipoControle.SLIDE_CLICK, R.string.Deslizar_e_confirmar);
        refreshControleBloco(PGMData.TipoControle.HOLD, R.string.Segurar);

        int[] resRefresh = blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", resRefresh[0], resRefresh[1], resRefresh[2], resRefresh[3]);
    }

    private void refreshControleBloco(PGMData.TipoControle controlePGM, int recurso) {
        // Looks the block up by ID so a rebuild never adds a second block for the same type. A
        // freshly built block refreshes itself in its constructor.
        ControleBloco bloco = (ControleBloco) blocosAdapter.procurarBloco(ControleBloco.getID(controlePGM));
        if (bloco != null) {
            blocosAdapter.refreshBloco(bloco);
        } else {
            bloco = new ControleBloco(this, controlePGM, super.getString(recurso));
            blocosAdapter.adicionarBloco(bloco);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.controles_activity;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home is not consumed here and still falls through to the base handler.
            returnControleSelecionado();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result must be set before the base handler finishes the activity.
        returnControleSelecionado();
        super.onBackPressed();
    }

    private void returnControleSelecionado() {
        // With no selection, the activity result is left untouched.
        if (controleSelecionado == null) {
            log.write("Retornando para tela anterior, nenhum controle selecionado");
        } else {
            log.write("Retornando para tela anterior, controle selecionado %d", controleSelecionado.getValue());
            /* Envia um intent com o controle selecionado */
            Intent data = new Intent();
            data.putExtra(ControlesActivity.class.getSimpleName() + ".Controle", controleSelecionado.getValue());
            setResult(Activity.RESULT_OK, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The id of the currently resolved PGM takes precedence over the stored `idPGM`.
        outState.putInt(ControlesActivity.class.getSimpleName() + ".PGM", pgm != null ? pgm.idPGM : idPGM);
        if (controleSelecionado != null) {
            outState.putInt(ControlesActivity.class.getSimpleName() + ".ControleSelecionado", controleSelecionado.getValue());
        }
        super.onSaveInstanceState(outState);
    }
}
