/*
 * Draws one zone entry on the zones list screen, showing the zone's name (with a hidden marker
 * when applicable) and its icon. Tapping the entry opens ConfigZonaActivity for that zone.
 * refreshBloco re-reads install.zonas on every call and reports whether any shown value changed.
 */
package torlelor.viawebmobile.gui.configzona;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.ZonaData;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;

public class ConfigZonaBloco extends IconeNomeBloco {
    private int numZona;

    ConfigZonaBloco(BaseInstallActivity baseInstallActivity, int numZona) {
        super(baseInstallActivity, numZona, "");
        this.numZona = numZona;
        // The block refreshes itself straight away so it shows current data from the moment it is
        // created.
        refreshBloco();
    }

    @Override
    protected String getID() {
        return getID(numZona);
    }

    /**
     * Each zone gets its own ID; for example, zone 7 gives "ConfigZonaBloco7". ConfigZonasActivity
     * finds blocks through this same method.
     */
    public static String getID(int numZona) {
        return "ConfigZonaBloco" + numZona;
    }

    @Override
    public boolean refreshBloco() {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null) return false;
        boolean result = false;
        // The default name is used when the zone has no data or a null name, and it is always
        // stored in ajuda1 as the helper text.
        String nomePadrao = activity.getString(R.string.Zona_X, numZona);
        ZonaData zonaData = activity.install.zonas.getID(numZona);
        String nome = nomePadrao;
        if (zonaData != null) {
            nome = zonaData.getNome();
        }
        if (nome == null) {
            nome = nomePadrao;
        }
        Boolean oculta = null;
        if (zonaData != null) {
            oculta = zonaData.getOculta();
        }
        // Only an explicit true adds the hidden suffix; both null and false mean the zone is not
        // hidden.
        if(oculta != null && oculta) {
            nome += " - " + activity.getString(R.string.Zona_oculta);
        }
        // A change to either the shown name or the helper text marks the block as changed.
        if (!this.nome.equals(nome) || !nomePadrao.equals(ajuda1)) {
            result = true;
            this.nome = nome;
            ajuda1 = nomePadrao;
        }
        String icone = null;
        if (zonaData != null) {
            icone = zonaData.getIcone();
        }
        // The icon comparison is done in the base class, and its change result is merged into this
        // one.
        if (super.refreshIcone(icone, activity.install)) {
            result = true;
        }
        return result;
    }

    @Override
    public void onClick(View view){
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null) return;
        activity.log.write("Bloco de ConfigZona-%d clicado, abrindo tela de " +
                "Editar Zona", numZona);
        Intent intent = new Intent(activity.getApplicationContext(),
                ConfigZonaActivity.class);
        // The zone key written here is the same one ConfigZonaActivity.onCreate reads, so the
        // screen opens on this zone.
        intent.putExtra("BaseInstallActivity.Instalacao",
                activity.install.user);
        intent.putExtra("ConfigZonaActivity.Zona", numZona);
        activity.startActivity(intent);
    }
}
