/*
 * A switch that hides one zone from zone lists. Its state comes from the zone's nullable oculta
 * flag, where a missing zone or null means not hidden. The flow matches the inhibit switch:
 * compare checked with the stored flag, save only on a difference, creating the zone on first
 * write, redraw through the adapter and sync when a Config is in memory.
 */
package torlelor.viawebmobile.gui.configzona;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.ZonaData;
import torlelor.viawebmobile.gui.bloco.SwitchAjudaBloco;

class ZonaOcultaBloco extends SwitchAjudaBloco {
    static final String ID = "ZonaOcultaBloco";

    private int numZona;

    ZonaOcultaBloco(ConfigZonaActivity activity, int numZona) {
        super(activity, 20, activity.getString(R.string.Ocultar_zona));
        this.ajuda1 = activity.getString(R.string.Nao_mostre_esta_zona_nas_listas_de_zonas);
        this.numZona = numZona;
        ZonaData zona = activity.install.zonas.getID(numZona);
        Boolean oculta = zona != null ? zona.getOculta() : null;
        this.mostrarSwitch = true;
        // The block is not refreshed here, so checked comes straight from the stored flag, with
        // null or a missing zone giving false.
        this.checked = oculta != null && oculta;
    }

    @Override
    public boolean refreshBloco() {
        ConfigZonaActivity activity = (ConfigZonaActivity) weakActivity.get();
        if (activity == null)
            return false;
        ZonaData zona = activity.install.zonas.getID(numZona);

        //refresh switch
        Boolean oculta = zona != null ? zona.getOculta() : null;
        // This is computed before assignment; for example, stored true with checked false returns
        // true and sets checked to true.
        boolean houveMudanca = this.checked != (oculta != null && oculta);
        this.checked = oculta != null && oculta;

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
        Boolean oculta = zona != null ? zona.getOculta() : null;
        // A click that leaves checked equal to the stored flag changes nothing and starts no sync.
        boolean mudou = this.checked != (oculta != null && oculta);
        if (!mudou)
            return;

        //trocou oculta, salva novo valor, envia para controlador
        activity.log.write("Bloco de ZonaOculta clicado, switch %s", checked ? "ligado" : "desligado");
        // obterCriar is called only when getID found no zone, so setOculta always gets a zone to
        // write to.
        if (zona == null)
            zona = activity.install.zonas.obterCriar(numZona);
        zona.setOculta(checked);
        // The adapter redraws this block only after the new flag is stored.
        activity.blocosAdapter.refreshBloco(this);

        //inicia sincronizacao
        Config config = activity.memoryStorage.getConfig();
        // With a null Config no sync runs; the hidden flag is still saved locally and the failure
        // is logged.
        if (config != null)
            activity.iniciarSincronizacao(config, false);
        else
            activity.log.write("Trocou ocultar zona, mas ERRO config retornado pelo memoryStorage is null!!");
    }

    @Override
    protected String getID() {
        return ID;
    }
}
