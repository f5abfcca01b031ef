/*
 * Shows and edits the icon picked for one zone on the zone settings screen. refreshBloco looks up
 * the zone by numZona in the activity's install data and passes its icon, or null when the zone
 * does not exist, to the parent's refreshIcone, which reports whether anything changed. A click
 * opens IconesActivity with startActivityForResult; this class does not read the picked icon
 * itself.
 */
package torlelor.viawebmobile.gui.configzona;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.ZonaData;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;
import torlelor.viawebmobile.gui.configicone.IconesActivity;

class ZonaIconeBloco extends IconeNomeBloco {
    static final String ID = "ZonaIconeBloco";
    /**
     * Given to startActivityForResult so the activity can tell this screen's result apart from
     * others.
     */
    static final int ZONA_ICONE_REQUEST_CODE = 9426;

    private int numZona;

    ZonaIconeBloco(ConfigZonaActivity activity, int numZona) {
        super(activity, 50, activity.getString(R.string.Icone_para_a_zona));
        this.ajuda1 = activity.getString(R.string.Exibido_no_atalho_para_a_zona);
        this.numZona = numZona;
        // Runs once here so the icon and help texts are filled before the block is first shown.
        refreshBloco();
    }

    @Override
    public boolean refreshBloco() {
        ConfigZonaActivity activity = (ConfigZonaActivity) weakActivity.get();
        if (activity == null)
            return false;
        ZonaData zona = activity.install.zonas.getID(numZona);

        //refresh icone
        boolean houveMudanca = super.refreshIcone(zona != null ? zona.getIcone() : null, activity.install);
        // Icon and help texts are reassigned only when refreshIcone reports a change, so an
        // unchanged icon leaves them as they are.
        if (houveMudanca) {
            this.icone = iconeRes;
            // Without a license, ajuda1 is emptied and ajuda2 carries the subscriber-only notice;
            // otherwise ajuda2 is reset to null.
            this.ajuda1 = faltaLicenca ? "" : activity.getString(R.string.Exibido_no_atalho_para_a_zona);
            this.ajuda2 = faltaLicenca ? activity.getString(R.string.Icone_exclusivo_para_assinantes_Plus) : null;
        }

        //return houve mudanca
        return houveMudanca;
    }

    @Override
    public void onClick(View view) {
        ConfigZonaActivity activity = (ConfigZonaActivity) weakActivity.get();
        if (activity == null)
            return;

        //abri activity de IconesActivity para usuario escolher icone
        activity.log.write("Bloco de ZonaIcone clicado, abrindo tela para escolher um icone");
        Intent intent = new Intent(activity.getApplicationContext(), IconesActivity.class);
        intent.putExtra("IconesActivity.Titulo", R.string.Icone_para_a_zona);
        // Lets the picker offer a choice of no icon at all.
        intent.putExtra("IconesActivity.HabilitarSemIcone", true);
        ZonaData zona = activity.install.zonas.getID(numZona);
        // The current icon is sent only when the zone exists; a zone not yet created opens the
        // picker with nothing preselected.
        if (zona != null)
            intent.putExtra("IconesActivity.Icone", zona.getIcone());
        activity.startActivityForResult(intent, ZONA_ICONE_REQUEST_CODE);
    }

    @Override
    protected String getID() {
        return ID;
    }
}
