/*
 * Shows the descriptive name of the camera or DVR and edits its plain name through a text dialog.
 * Tapping opens the dialog prefilled with the current name. Confirming it goes to onAlertaClick,
 * which saves a changed name into activity.cftv, redraws only this block and restarts
 * synchronization.
 */
package torlelor.viawebmobile.gui.configcftv;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

/**
 * Exibe o nome descritivo do CFTV e permite alterar o nome
 */
class CFTVNomeBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback {
    static final String ID = "CFTVNomeBloco";

    private AlertaDialog alertaDialog;

    CFTVNomeBloco(ConfigCFTVActivity activity) {
        super(activity, 10, activity.getString(R.string.Nome_da_camera_IP_ou_DVR));

        // ajuda1 is filled here, through refreshBloco, rather than in the super call.
        refreshBloco();
        // Reconnects a dialog the fragment manager kept under this tag, which must match the tag
        // used in onClick.
        alertaDialog = (AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag("CFTVNomeBloco.nomeAlerta");
        if (alertaDialog != null) {
            alertaDialog.setCallback(this);
        }
    }

    @Override
    protected String getID() {
        return ID;
    }

    /**
     * Nome do CFTV. Pegar nome descritivo do CFTV e coloca no ajuda1.
     *
     * @return True if changed. Se ajuda1 nao mudou retorna false. Se bloco invalido retorna false.
     */
    @Override
    public boolean refreshBloco() {
        ConfigCFTVActivity activity = (ConfigCFTVActivity) weakActivity.get();
        if (activity == null) return false;

        String name;
        if (activity.cftv != null) {
            // Shows the descriptive name built by the cftv, not the raw name that the dialog
            // edits.
            name = activity.cftv.getNomeDescritivo(activity);
        } else {
            // Without a cftv, the line reads the "no brand" and "no model" strings joined by ", ".
            name = activity.getString(R.string.Sem_marca) + ", " + activity.getString(R.string.Sem_modelo);
        }
        boolean updated = !name.equals(ajuda1);
        ajuda1 = name;
        return updated;
    }

    @Override
    public void onClick(View v) {
        ConfigCFTVActivity activity = (ConfigCFTVActivity) weakActivity.get();
        if (activity == null) return;
        activity.log.write("Bloco de CFTVNome clicado, abrindo dialog para digitar novo nome");

        //dialog select nome
        if (alertaDialog == null) {
            alertaDialog = new AlertaDialog();
            alertaDialog.setMensagem(activity.getString(R.string.Nome_da_camera_IP_ou_DVR)).
                    setBotaoOK(R.string.OK).
                    setBotaoCancel(R.string.Cancelar);
        }
        // The dialog starts with the raw name and accepts at most 18 characters.
        alertaDialog.setEditTextText((activity.cftv != null) ? activity.cftv.getNome() : null).setMaxLength(18).setCallback(this).show(activity.getSupportFragmentManager(), "CFTVNomeBloco.nomeAlerta");
    }

    @Override
    public void onAlertaClick(boolean positiveClicked) {
        if (positiveClicked && (alertaDialog != null) && (alertaDialog.editTextText != null)) {
            //Salva o nome do cftv
            ConfigCFTVActivity activity = (ConfigCFTVActivity) weakActivity.get();
            if (activity == null) return;
            // An empty entry clears the name by storing null.
            String newNome = alertaDialog.editTextText.equals("") ? null : alertaDialog.editTextText;
            String mNome = activity.cftv != null ? activity.cftv.getNome() : null;
            // Saves only when the new and old names differ, with null counted as a value. Null
            // over null, or "A" over "A", does nothing.
            if (!((newNome == null) && (mNome == null)) && ((newNome == null) || (!newNome.equals(mNome)))) {
                activity.log.write("Usuario renomeou CFTV para %s, iniciando sincronizacao", (newNome != null) ? newNome : "");
                if (activity.cftv == null) {
                    activity.cftv = activity.install.cftvs.criarNovo();
                }
                activity.cftv.setNome(newNome); //Change name
                // Only this block is redrawn, through the adapter. The other blocks are not
                // refreshed for a name change.
                activity.blocosAdapter.refreshBloco(this);

                //Reinicia a sincronizacao
                Config config = activity.memoryStorage.getConfig();
                // Synchronization restarts only when a config exists. Otherwise the rename is kept
                // and only logged.
                if (config != null) {
                    activity.iniciarSincronizacao(config, false);
                } else {
                    activity.log.write("Trocou nome CFTV, mas ERRO config retornado pelo memoryStorage is null!!");
                }
            }
        }
    }
}
