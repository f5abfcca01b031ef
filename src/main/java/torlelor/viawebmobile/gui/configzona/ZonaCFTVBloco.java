/*
 * Lets the user choose which CFTV feeds this zone's camera image. It reuses the base class's
 * chooser and writes the choice into the zone's data. Every method looks up the zone again by
 * numZona instead of keeping the ZonaData handed over at construction.
 */
package torlelor.viawebmobile.gui.configzona;

import android.view.MenuItem;

import torlelor.viawebmobile.config.CFTVData;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.ZonaData;
import torlelor.viawebmobile.gui.configcftv.BaseCameraCFTVBloco;

class ZonaCFTVBloco extends BaseCameraCFTVBloco {
    private int numZona;

    ZonaCFTVBloco(ConfigZonaActivity configZonaActivity, int numZona) {
        // getID may return null for a zone with no stored data, and that null is passed to the
        // base class as is.
        super(configZonaActivity, configZonaActivity.install.zonas.getID(numZona));
        this.numZona = numZona;
    }

    @Override
    public boolean refreshBloco() {
        ConfigZonaActivity activity = (ConfigZonaActivity) weakActivity.get();
        // Returns false when the activity is gone; otherwise the base class compares against the
        // zone data as it stands now.
        return activity != null && super.refreshBloco(activity, activity.install.zonas.getID(this.numZona));
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ConfigZonaActivity activity = (ConfigZonaActivity) weakActivity.get();
        if (activity == null) return false;
        ZonaData zonaData = activity.install.zonas.getID(numZona);
        CFTVData novoCFTVData = super.onMenuItemClick(item, activity, zonaData);
        CFTVData cftvData = null;
        if (zonaData != null) {
            cftvData = zonaData.getCftv();
        }
        // The choice is unchanged when both are null, or when both are set with equal idCFTV. In
        // that case nothing is saved, yet the menu click is still reported as handled.
        if ((novoCFTVData == null && cftvData == null) ||
                (novoCFTVData != null && cftvData != null && novoCFTVData.idCFTV == cftvData.idCFTV)) {
            return true;
        }
        activity.log.write("Usuario alterou ZonaCFTV para %s, iniciando sincronizacao",
                novoCFTVData!=null ? novoCFTVData.getNomeDescritivo(activity) : "null");
        ZonaData novoZonaData = activity.install.zonas.obterCriar(numZona);
        novoZonaData.setCftv(novoCFTVData);
        // Both working flags are reset, because they belonged to the previous CFTV.
        novoZonaData.setFuncionou(false);
        novoZonaData.setFuncionouHD(false);
        Config config = activity.memoryStorage.getConfig();
        if (config != null) {
            // All blocks are refreshed before the sync starts, so every block on the screen
            // re-reads the changed zone.
            activity.refreshBlocos(config);
            activity.iniciarSincronizacao(config, false);
        } else {
            activity.log.write("Trocou ZonaCFTV, mas ERRO config retornado pelo "
                    + "memoryStorage is null!!");
        }
        return true;
    }
}
