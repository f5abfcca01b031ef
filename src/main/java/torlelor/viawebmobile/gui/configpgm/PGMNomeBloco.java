/*
 * Block for the automation's name, edited through an AlertaDialog limited to 18 characters.
 * refreshBloco shows the stored name, or a label built from the PGM numbers when none is set.
 * Pressing OK follows the same steps as the activation-message blocks: create the PGM if absent,
 * store empty input as null, refresh this block and restart synchronization.
 */
package torlelor.viawebmobile.gui.configpgm;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class PGMNomeBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback {
    static final String ID = "PGMNomeBloco";

    private AlertaDialog alertaDialog;

    PGMNomeBloco(ConfigPGMActivity activity) {
        super(activity, 10, activity.getString(R.string.Nome_da_automacao));
        refreshBloco();
        // Rebinds this block to a name dialog still held under the tag used in onClick, so its OK
        // result arrives here after recreation.
        alertaDialog = (AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag("PGMNomeBloco.nomeAlerta");
        if (alertaDialog!=null) alertaDialog.setCallback(this);
    }

    @Override
    public boolean refreshBloco() {
        ConfigPGMActivity activity = (ConfigPGMActivity)weakActivity.get();
        if (activity==null) return false;
        String novoNome = (activity.pgm!=null) ? activity.pgm.getNome() : null;
        // Without a stored name, the label uses PGM_X_X when pgm2 is set and PGM_X otherwise,
        // showing a missing first number as 1. For example, pgm null with pgm2 3 gives PGM_X_X
        // with 1 and 3, and no PGM at all gives PGM_X with 1.
        if (novoNome==null) {
            final Integer pgmNumero  = (activity.pgm!=null) ? activity.pgm.getPgm() : null;
            final Integer pgm2Numero = (activity.pgm!=null) ? activity.pgm.getPgm2() : null;
            novoNome = (pgm2Numero!=null) ?
                    activity.getString(R.string.PGM_X_X, (pgmNumero!=null ? pgmNumero : 1), pgm2Numero) :
                    activity.getString(R.string.PGM_X, (pgmNumero!=null ? pgmNumero : 1));
        }
        // Comparing before the assignment lets the caller know whether the row needs redrawing.
        boolean retorno = !novoNome.equals(ajuda1);
        ajuda1 = novoNome;
        return retorno;
    }

    @Override
    public void onClick(View view) {
        ConfigPGMActivity activity = (ConfigPGMActivity)weakActivity.get();
        if (activity==null) return;
        activity.log.write("Bloco de PGMNome clicado, abrindo dialog para digitar novo nome");

        if (alertaDialog==null) {
            alertaDialog = new AlertaDialog();
            alertaDialog.setMensagem(activity.getString(R.string.Nome_da_automacao))
                    .setBotaoOK(R.string.OK).setBotaoCancel(R.string.Cancelar).setMaxLength(18);
        }

        // The field is prefilled with the stored name rather than the generated label shown in the
        // block.
        alertaDialog.setEditTextText((activity.pgm!=null ? activity.pgm.getNome() : null))
                .setCallback(this)
                .show(activity.getSupportFragmentManager(), "PGMNomeBloco.nomeAlerta");
    }

    @Override
    public void onAlertaClick(boolean ok) {
        //Se cancelou o dialog ou o texto esta' null, retorna
        if (!ok) return;
        // A null editTextText means no text was captured, so the PGM is left untouched.
        final String novoNomePGM = alertaDialog!=null ? alertaDialog.editTextText : null;
        if (novoNomePGM==null) return;
        ConfigPGMActivity activity = (ConfigPGMActivity)weakActivity.get();
        if (activity==null) return;

        activity.log.write("Usuario renomeou pgm para %s, iniciando sincronizacao", novoNomePGM);
        if (activity.pgm==null) activity.pgm = activity.install.pgms.criarNovo();
        // An empty name is stored as null, so refreshBloco goes back to showing the numbered
        // label.
        activity.pgm.setNome((novoNomePGM.equals("") ? null : novoNomePGM));

        //Atualiza GUI e inicia sincronizacao novamente
        activity.blocosAdapter.refreshBloco(this);
        // Without a Config from memoryStorage, the rename stays in the PGM object and is only
        // logged, with no synchronization.
        Config config = activity.memoryStorage.getConfig();
        if (config!=null) {
            activity.iniciarSincronizacao(config, false);
        } else {
            activity.log.write("Trocou nome zona, mas ERRO config retornado pelo memoryStorage is null!!");
        }
    }

    @Override
    protected String getID() { return ID; }
}
