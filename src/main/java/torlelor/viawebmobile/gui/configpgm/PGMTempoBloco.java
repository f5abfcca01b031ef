/*
 * Shows the PGM activation time as a name/help block and lets the user edit it in a numeric
 * dialog. refreshBloco reads the time and the second PGM from the activity's pgm to pick the label
 * and help text. onClick opens an AlertaDialog under the tag "PGMTempoBloco.tempoAlerta", and the
 * constructor reattaches this block as callback to a dialog already held under that tag.
 * onAlertaClick parses the entry, writes it to the pgm, refreshes every block and starts a sync.
 */
package torlelor.viawebmobile.gui.configpgm;

import android.text.InputType;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class PGMTempoBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback {
    static final String ID = "PGMTempoBloco";

    /**
     * -1 is below both the 0 used for a missing time and any value the dialog accepts, so the
     * first refreshBloco normally sees a change and fills ajuda1.
     */
    private int tempoPGM = -1;

    private AlertaDialog alertaDialog;


    PGMTempoBloco(ConfigPGMActivity activity) {
        super(activity, 50, "");

        refreshBloco();

        // A dialog fragment left in the fragment manager under this tag would otherwise report to
        // a block that no longer exists, so its callback is pointed at this instance.
        alertaDialog = (AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag("PGMTempoBloco.tempoAlerta");
        if (alertaDialog != null) alertaDialog.setCallback(this);
    }

    @Override
    public boolean refreshBloco() {
        final ConfigPGMActivity activity = (ConfigPGMActivity) weakActivity.get();
        if (activity == null) return false;

        boolean mudou = false;

        // When a second PGM is set, the label names the time as belonging to the right-hand PGM.
        String novoNome = activity.getString(activity.pgm != null && activity.pgm.getPgm2() != null ? R.string.Tempo_de_ativacao_da_PGM_direita : R.string.Tempo_de_ativacao);
        if (!novoNome.equals(nome)) {
            nome = novoNome;
            mudou = true;
        }

        Integer novoTempoPGM = activity.pgm != null ? activity.pgm.getTempoPGM() : null;
        // A missing time is treated as 0, which is shown as unlimited.
        if (novoTempoPGM == null) novoTempoPGM = 0;

        if (tempoPGM != novoTempoPGM) {
            tempoPGM = novoTempoPGM;

            // For example, 5 gives the plural "X segundos" string formatted with 5, while 0 gives
            // "Ilimitado".
            if (tempoPGM > 0)
                ajuda1 = activity.getResources().getQuantityString(R.plurals.X_segundos, tempoPGM, tempoPGM);
            else
                ajuda1 = activity.getString(R.string.Ilimitado);

            mudou = true;
        }

        return mudou;
    }

    @Override
    public void onClick(View v) {
        final ConfigPGMActivity activity = (ConfigPGMActivity) weakActivity.get();
        if (activity == null) return;

        activity.log.write("Bloco de PGMTempo clicado, abrindo dialog para digitar tempo da PGM");

        // The dialog is built once and reused; only its text and callback are set again on each
        // click.
        if (alertaDialog == null) {
            alertaDialog = new AlertaDialog();

            alertaDialog.setMensagem(R.string.Tempo_de_ativacao_em_segundos)
                    .setBotaoOK(R.string.OK)
                    .setBotaoCancel(R.string.Cancelar);

            alertaDialog.configureEditText(InputType.TYPE_CLASS_NUMBER)
                    .setMaxLength(5);
        }

        // Only a positive time is prefilled, so for 0 (unlimited) the field starts empty.
        alertaDialog.setEditTextText(tempoPGM > 0 ? "" + tempoPGM : null)
                .setCallback(this)
                .show(activity.getSupportFragmentManager(), "PGMTempoBloco.tempoAlerta");
    }


    @Override
    public void onAlertaClick(boolean OK){
        if (OK && alertaDialog != null) {
            String editTextText = alertaDialog.editTextText;
            // Without text from the dialog there is nothing to parse, so the pgm is left
            // unchanged.
            if (editTextText == null) return;

            final ConfigPGMActivity activity = (ConfigPGMActivity) weakActivity.get();
            if (activity == null) return;

            Integer tempoPGM;
            try {
                // An empty entry stores null, which refreshBloco then shows as unlimited.
                if (editTextText.equals(""))
                    tempoPGM = null;
                else {
                    tempoPGM = Integer.parseInt(editTextText);
                    // The limit is 0 to 0xFFFF (65535), and a 5-digit field can still hold 99999;
                    // for example "70000" is rejected, logged, and the old value kept.
                    if (tempoPGM < 0 || tempoPGM > 0xFFFF) throw new NumberFormatException();
                }

            } catch (NumberFormatException e) {
                activity.log.write("Usuario alterou tempoPGM para %s, mas nao eh numero valido! Fique com o que tem", editTextText);
                return;
            }

            activity.log.write("Usuario alterou tempoPGM para %s, iniciando sincronizacao", editTextText);

            // The first edit on a screen with no pgm creates one in the install.
            if (activity.pgm == null) activity.pgm = activity.install.pgms.criarNovo();
            activity.pgm.setTempoPGM(tempoPGM);

            // Blocks are refreshed before the sync starts; if there is no config the change stays
            // in the pgm and is only logged.
            Config config = activity.memoryStorage.getConfig();
            if (config != null) {
                activity.refreshBlocos(config);
                activity.iniciarSincronizacao(config, false);
            } else {
                activity.log.write("Trocou tempoPGM, mas ERRO config retornado pelo memoryStorage is null!!");
            }
        }
    }

    @Override
    protected String getID() {
        return ID;
    }
}
