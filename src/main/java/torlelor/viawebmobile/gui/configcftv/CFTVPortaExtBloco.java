/*
 * Shows the external (internet access) port of the camera, displaying 554 when none is stored, and
 * edits it through a numeric dialog. onAlertaClick parses and range-checks the typed text, then
 * stores a changed port in activity.cftv and refreshes the blocks and synchronization.
 */
package torlelor.viawebmobile.gui.configcftv;

import android.text.InputType;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

/**
 * Exibe a porta do CFTV para acesso externo, se nao tiver uma usa a 554
 */
class CFTVPortaExtBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback {
    static final String ID = "CFTVPortaExtBloco";

    private AlertaDialog alertaDialog;

    CFTVPortaExtBloco(ConfigCFTVActivity activity) {
        super(activity, 50, activity.getString(R.string.Porta_para_acesso_internet));

        // Fills ajuda1 with the current port text right away.
        refreshBloco();
        // A dialog kept by the fragment manager under this tag gets this block as its callback
        // again.
        alertaDialog = (AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag("CFTVPortaExtBloco.portaAlerta");
        if (alertaDialog != null) {
            alertaDialog.setCallback(this);
        }
    }

    @Override
    protected String getID() {
        return ID;
    }

    /**
     * Numero da porta do CFTV para acesso externo
     * @return True if changed. Se ajuda1 nao mudou retorna false. Se bloco invalido retorna false.
     */
    @Override
    public boolean refreshBloco() {
        ConfigCFTVActivity activity = (ConfigCFTVActivity) weakActivity.get();
        if (activity == null) return false;

        Integer port = null;
        if (activity.cftv != null) {
            port = activity.cftv.getPortaExt();
        }
        // A missing port displays as 554. For example, a cftv with no stored port shows "554".
        if (port == null) port = 554;
        boolean updated = !port.toString().equals(ajuda1);
        ajuda1 = port.toString();
        return updated;
    }

    @Override
    public void onClick(View v) {
        ConfigCFTVActivity activity = (ConfigCFTVActivity) weakActivity.get();
        if (activity == null) return;
        activity.log.write("Bloco de CFTVPortaExt clicado, abrindo dialog para digitar nova porta externa");

        //dialog select porta externa
        if (alertaDialog == null) {
            alertaDialog = new AlertaDialog();
            alertaDialog.setMensagem(R.string.Numero_da_porta_IPv4).
                    setBotaoOK(R.string.OK).
                    setBotaoCancel(R.string.Cancelar);
            // Numeric input and the 5-digit limit are set only when the dialog is created.
            alertaDialog.configureEditText(InputType.TYPE_CLASS_NUMBER).setMaxLength(5);
        }

        Integer port = null;
        if (activity.cftv != null) {
            port = activity.cftv.getPortaExt();
        }
        // The dialog is prefilled with the same value the line shows, including the 554 default.
        if (port == null) port = 554;
        alertaDialog.setEditTextText(port.toString()).setCallback(this).show(activity.getSupportFragmentManager(), "CFTVPortaExtBloco.portaAlerta");
    }

    @Override
    public void onAlertaClick(boolean positiveClicked) {
        if (positiveClicked && (alertaDialog != null) && (alertaDialog.editTextText != null)) {
            //Parse number
            ConfigCFTVActivity activity = (ConfigCFTVActivity) weakActivity.get();
            if (activity == null) return;
            int newPort;
            try {
                // An empty field means the default 554. Text that does not parse, or a number
                // outside 0..65535 (for example "70000"), is rejected and the stored port is kept.
                newPort = alertaDialog.editTextText.equals("") ? 554 : Integer.parseInt(alertaDialog.editTextText);
                if ((newPort < 0) || (newPort > 65535)) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                activity.log.write("Usuario alterou porta para %s, mas nao eh numero valido! Fique com o que tem", alertaDialog.editTextText);
                return;
            }

            //Se definiu uma porta diferente da antiga
            Integer mPort = activity.cftv != null ? activity.cftv.getPortaExt() : null;
            // With no stored port, entering 554 is treated as no change, because 554 is already
            // what is shown. Example: stored null with 8554 saves, stored 8554 with 554 saves 554
            // explicitly, stored 554 with 554 does nothing.
            if (!((newPort == 554) && (mPort == null)) && ((mPort == null) || (!mPort.equals(newPort)))) {
                activity.log.write("Usuario alterou CFTVPortaExt para %s, iniciando sincronizacao", alertaDialog.editTextText);
                if (activity.cftv == null) {
                    // The cftv is created on the first real port change.
                    activity.cftv = activity.install.cftvs.criarNovo();
                }
                activity.cftv.setPortaExt(newPort); //Change port

                //Atualizar blocos e iniciar sincronizacao
                Config config = activity.memoryStorage.getConfig();
                // Refreshes all blocks and restarts synchronization. Without a config, the new
                // port is kept and the error is only logged.
                if (config != null) {
                    activity.refreshBlocos(config);
                    activity.iniciarSincronizacao(config, false);
                } else {
                    activity.log.write("Trocou CFTVPortaExt, mas ERRO config retornado pelo memoryStorage is null!!");
                }
            }
        }
    }
}
