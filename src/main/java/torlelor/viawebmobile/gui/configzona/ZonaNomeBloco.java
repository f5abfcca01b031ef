package torlelor.viawebmobile.gui.configzona;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.ZonaData;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

/**
 * Block that shows the zone name. It opens a text dialog and gets the result through
 * onAlertaClick.
 */
class ZonaNomeBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback {
    static final String ID = "ZonaNomeBloco";

    private int numZona;
    private AlertaDialog alertaDialog;

    ZonaNomeBloco(ConfigZonaActivity activity, int numZona) {
        super(activity, 10, activity.getString(R.string.Nome_da_zona_X, numZona));
        this.numZona = numZona;
        refreshBloco();

        //recupera alertaDialog caso o fragment do dialog tenha sido recriado
        this.alertaDialog = (AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag("ZonaNomeBloco.nomeAlerta");
        if (this.alertaDialog != null)
            this.alertaDialog.setCallback(this); //seta o listener para receber os cliques no botao do dialog
    }

    @Override
    public boolean refreshBloco() {
        ConfigZonaActivity activity = (ConfigZonaActivity) weakActivity.get();
        if (activity == null)
            return false;
        // Without a stored name, a default label built from numZona is shown.
        String novoNome = activity.getString(R.string.Zona_X, numZona);
        ZonaData zona = activity.install.zonas.getID(numZona);
        if (zona != null && zona.getNome() != null)
            novoNome = zona.getNome();

        //verifica se refreshou
        boolean houveMudanca = !novoNome.equals(ajuda1);
        this.ajuda1 = novoNome;

        //return houve mudanca
        return houveMudanca;
    }

    @Override
    public void onClick(View view) {
        ConfigZonaActivity activity = (ConfigZonaActivity) weakActivity.get();
        if (activity == null)
            return;

        //abri um dialog para usuario escolher o nome da zona
        activity.log.write("Bloco de ZonaNome clicado, abrindo dialog para digitar novo nome");
        // The dialog is built once and reused. Each open only resets the text, the length limit
        // and the callback.
        if (alertaDialog == null) {
            alertaDialog = new AlertaDialog();
            alertaDialog.setMensagem(activity.getString(R.string.Nome_da_zona_X, numZona))
                    .setBotaoOK(R.string.OK)
                    .setBotaoCancel(R.string.Cancelar);
        }
        ZonaData zona = activity.install.zonas.getID(numZona);
        // Prefilled with the current name, or null when the zone or its name is missing. Input is
        // limited to 18 characters.
        alertaDialog.setEditTextText(zona != null ? zona.getNome() : null)
                .setMaxLength(18)
                .setCallback(this) //seta o listener para receber os cliques no botao do dialog
                .show(activity.getSupportFragmentManager(), "ZonaNomeBloco.nomeAlerta"); //assim que seta o listener, pode abrir a dialog
    }

    @Override
    public void onAlertaClick(boolean clicouOK) {
        // Cancel, a lost dialog, or no text saves nothing.
        if (!clicouOK || alertaDialog == null || alertaDialog.editTextText == null)
            return;
        ConfigZonaActivity activity = (ConfigZonaActivity) weakActivity.get();
        if (activity == null)
            return;

        //trocou nome, salva novo valor, envia para controlador
        String novoNome = alertaDialog.editTextText;
        activity.log.write("Usuario renomeou zona para %s, iniciando sincronizacao", novoNome);
        ZonaData zona = activity.install.zonas.obterCriar(numZona);
        // Empty text is stored as null, so refreshBloco falls back to the default label.
        zona.setNome(novoNome.equals("") ? null : novoNome);
        activity.blocosAdapter.refreshBloco(this);

        //inicia a sincronizacao (envia mudanca para controlador)
        Config config = activity.memoryStorage.getConfig();
        if (config != null)
            activity.iniciarSincronizacao(config, false);
        else
            activity.log.write("Trocou nome zona, mas ERRO config retornado pelo memoryStorage is null!!");
    }

    @Override
    protected String getID() {
        return ID;
    }
}
