/*
 * Shows and edits the internal port of the activity's cftv entry, using it as the help text and
 * falling back to 554 when no entry or port exists. A click opens an AlertaDialog preloaded with
 * that port. onAlertaClick parses the confirmed text and ignores invalid or unchanged values.
 * Otherwise it creates the entry if needed, stores the port, then calls refreshBlocos and
 * iniciarSincronizacao with the Config from memoryStorage. The constructor looks the dialog up by
 * its fragment tag, so a dialog the fragment manager already holds under that tag calls back into
 * this block.
 */
package torlelor.viawebmobile.gui.configcftv;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class CFTVPortaIntBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback {

    static final String ID ="CFTVPortaIntBloco";

    /**
     * Created on the first click or recovered by tag in the constructor; onAlertaClick reads the
     * typed text from it, so it must be the same instance that was shown.
     */
    private AlertaDialog alertaDialog;

    CFTVPortaIntBloco(ConfigCFTVActivity configCFTVActivity) {
        super(configCFTVActivity, 70, configCFTVActivity.getString(R.string.Porta_para_acesso_wifi_local));
        // Fills ajuda1 before the dialog lookup, so the block shows the current port right away.
        refreshBloco();
        // This tag must match the one passed to show in onClick, or a dialog the fragment manager
        // already holds is not found and gets no callback.
        this.alertaDialog = (AlertaDialog)
                configCFTVActivity.getSupportFragmentManager().findFragmentByTag("CFTVPortaIntBloco.portaAlerta");
        if (this.alertaDialog != null) this.alertaDialog.setCallback(this);
    }

    @Override
    public boolean refreshBloco() {
        ConfigCFTVActivity c = (ConfigCFTVActivity) weakActivity.get();
        if (c == null) return false;
        boolean hasChanged = false;
        Integer porta = null;
        // A null cftv means no camera entry exists yet; the port then shows the default 554.
        if (c.cftv != null) {
            porta = c.cftv.getPortaInt();
        }
        if (porta == null) {
            porta = 554;
        }

        // Compares as text so the caller learns whether a redraw is needed; with a stored 8554 and
        // ajuda1 "554", ajuda1 becomes "8554" and true is returned.
        if (!porta.toString().equals(ajuda1)) {
            ajuda1 = porta.toString();
            hasChanged = true;
        }

        return hasChanged;
    }

    @Override
    public void onClick(View v) {
        ConfigCFTVActivity c = (ConfigCFTVActivity) weakActivity.get();
        if (c == null) return;

        c.log.write("Bloco de CFTVPortaInt clicado, abrindo dialog para digitar nova porta interna");

        // The dialog is configured only once; later clicks reuse it and only reset its text and
        // callback.
        if (alertaDialog == null) {
            alertaDialog = new AlertaDialog();
            alertaDialog
                    .setMensagem(R.string.Numero_da_porta_IPv4)
                    .setBotaoOK(R.string.OK)
                    .setBotaoCancel(R.string.Cancelar);
            alertaDialog.configureEditText(2)
                    .setMaxLength(5);

        }

        Integer porta = null;
        if (c.cftv != null) {
            porta = c.cftv.getPortaInt();
        }

        if (porta == null) {
            porta = 554;
        }

        alertaDialog
                .setEditTextText(porta.toString())
                .setCallback(this)
                .show(c.getSupportFragmentManager(), "CFTVPortaIntBloco.portaAlerta");
    }

    @Override
    public void onAlertaClick(boolean ok) {
        // Cancel, a missing dialog or missing text leave the configuration untouched.
        if (!ok) return;
        if (alertaDialog == null) return;
        String novaPortaStr = alertaDialog.editTextText;
        if (novaPortaStr == null) return;

        ConfigCFTVActivity c = (ConfigCFTVActivity) weakActivity.get();
        if (c == null) return;

        int novaPortaInt;
        try {
            // An empty field means the default 554 rather than an error.
            if (novaPortaStr.equals("")) {
                novaPortaInt = 554;
            } else {
                novaPortaInt = Integer.parseInt(novaPortaStr);
                // Out-of-range numbers share the catch with unparsable text, so both are logged
                // and dropped; "70000" fits the five-character limit and parses, but is rejected
                // here.
                if ((novaPortaInt < 0) || (novaPortaInt > 65535)) throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            //Dados invalidos, retornamos sem checar mais nada
            c.log.write("Usuario alterou porta para %s, mas nao eh numero valido! Fique com o que tem", novaPortaStr);
            return;
        }

        Integer portaAtual = null;
        if (c.cftv != null) {
            portaAtual = c.cftv.getPortaInt();
        }

        // Typing 554 with no stored port matches what is already displayed, so nothing is saved
        // and no entry is created.
        if ( (novaPortaInt == 554 && portaAtual == null) || (portaAtual != null && portaAtual.equals(novaPortaInt)) ) return;

        //Chegamos aqui com um novo valor diferente do anterior, nova configuracao
        c.log.write("Usuario alterou CFTVPortaInt para %s, iniciando sincronizacao", novaPortaStr);
        // The entry is created only once a real change is known, so an unchanged edit never adds
        // an empty camera.
        if (c.cftv == null) {
            c.cftv = c.install.cftvs.criarNovo();
        }
        c.cftv.setPortaInt(novaPortaInt);

        Config config = c.memoryStorage.getConfig();

        // Without a Config the port stays set on cftv, but blocks are not refreshed and no sync
        // starts; the problem is only logged.
        if (config != null) {
            c.refreshBlocos(config);
            c.iniciarSincronizacao(config, false);
        } else {
            c.log.write("Trocou CFTVPortaInt, mas ERRO config retornado pelo memoryStorage is null!!");
        }

    }


    @Override
    protected String getID() {
        return ID;
    }
}
