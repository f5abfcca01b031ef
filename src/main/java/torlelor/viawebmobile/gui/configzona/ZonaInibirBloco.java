/*
 * A switch that sets whether one zone is inhibited when the system is armed. The constructor and
 * refreshBloco both reduce the zone's nullable Boolean to checked, treating a missing zone or a
 * null value as off. onClick saves only when checked differs from the stored value. It creates the
 * zone if needed, writes the flag, redraws the block and then starts a sync with the in-memory
 * Config.
 */
package torlelor.viawebmobile.gui.configzona;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.ZonaData;
import torlelor.viawebmobile.gui.bloco.SwitchAjudaBloco;

class ZonaInibirBloco extends SwitchAjudaBloco {
    static final String ID = "ZonaInibirBloco";

    private int numZona;

    ZonaInibirBloco(ConfigZonaActivity activity, int numZona) {
        super(activity, 30, activity.getString(R.string.Inibir_zona_quando_armar));
        this.ajuda1 = activity.getString(R.string.Voce_ainda_podera_desinibila_antes_de_armar);
        this.numZona = numZona;
        ZonaData zona = activity.install.zonas.getID(numZona);
        Boolean inibir = zona != null ? zona.getInibir() : null;
        this.mostrarSwitch = true;
        // A missing zone or null inibir gives false, and only Boolean.TRUE gives true.
        this.checked = inibir != null && inibir;
    }

    @Override
    public boolean refreshBloco() {
        ConfigZonaActivity activity = (ConfigZonaActivity) weakActivity.get();
        if (activity == null)
            return false;
        ZonaData zona = activity.install.zonas.getID(numZona);

        //refresh switch
        Boolean inibir = zona != null ? zona.getInibir() : null;
        // The comparison is made before checked is overwritten, so the return value still tells
        // whether a redraw is needed.
        boolean houveMudanca = this.checked != (inibir != null && inibir);
        this.checked = inibir != null && inibir;

        //return houve mudanca
        return houveMudanca;
    }

    @Override
    public void onClick(View view) {
        ConfigZonaActivity activity = (ConfigZonaActivity) weakActivity.get();
        if (activity == null)
            return;

        //se switch nao foi realmente trocado, ignora clique
        ZonaData zona = activity.install.zonas.getID(numZona);
        Boolean inibir = zona != null ? zona.getInibir() : null;
        // If checked matches the stored value, for example both false, nothing is written and no
        // sync starts.
        boolean mudou = this.checked != (inibir != null && inibir);
        if (!mudou)
            return;

        //trocou inibir, salva novo valor, envia para controlador
        activity.log.write("Bloco de ZonaInibir clicado, switch %s", checked ? "ligado" : "desligado");
        // The zone is created only when the lookup returned null, so setInibir always has a zone
        // to write to.
        if (zona == null)
            zona = activity.install.zonas.obterCriar(numZona);
        zona.setInibir(checked);
        // The refresh comes after setInibir so refreshBloco reads the value that was just saved.
        activity.blocosAdapter.refreshBloco(this);

        //inicia sincronizacao
        Config config = activity.memoryStorage.getConfig();
        // A sync starts only with a non-null Config; otherwise the change stays in memory and only
        // an error is logged.
        if (config != null)
            activity.iniciarSincronizacao(config, false);
        else
            activity.log.write("Trocou inibir zona, mas ERRO config retornado pelo memoryStorage is null!!");
    }

    @Override
    protected String getID() {
        return ID;
    }
}
