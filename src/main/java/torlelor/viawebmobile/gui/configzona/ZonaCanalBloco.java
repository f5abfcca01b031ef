/*
 * Edits the channel of the zone's camera. A new value can come from the alert dialog or from the
 * menu; both read the value through the base class and hand it to salvarCanal. salvarCanal acts
 * only on a real change: it writes the channel, clears the working flags, refreshes every block on
 * the screen and starts a sync.
 */
package torlelor.viawebmobile.gui.configzona;

import android.view.MenuItem;
import android.view.View;

import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.ZonaData;
import torlelor.viawebmobile.gui.configcftv.BaseCameraCanalBloco;

class ZonaCanalBloco extends BaseCameraCanalBloco{
    private int numZona;

    ZonaCanalBloco(ConfigZonaActivity configZonaActivity, int numZona) {
        // The zone data may be null for a zone with no stored data.
        super(configZonaActivity, configZonaActivity.install.zonas.getID(numZona));
        this.numZona = numZona;
    }

    @Override
    public boolean refreshBloco() {
        ConfigZonaActivity activity = (ConfigZonaActivity) weakActivity.get();
        return activity != null && super.refreshBloco(activity, activity.install.zonas.getID(numZona));
    }

    @Override
    public void onClick(View view) {
        ConfigZonaActivity activity = (ConfigZonaActivity) weakActivity.get();
        if (activity == null) return;
        super.onClick(view, activity, activity.install.zonas.getID(numZona));
    }

    @Override
    public void onAlertaClick(boolean posicive) {
        // Only a positive answer saves a value; a negative answer leaves the channel as it is.
        if (!posicive) return;
        ConfigZonaActivity activity = (ConfigZonaActivity) weakActivity.get();
        if (activity == null) return;
        ZonaData zonaData = activity.install.zonas.getID(numZona);
        // The value from the base class may be null, and salvarCanal then stores null over an
        // existing channel.
        Integer novoCanal = super.onAlertaSuccess(activity);
        salvarCanal(activity, zonaData, novoCanal);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ConfigZonaActivity activity = (ConfigZonaActivity) weakActivity.get();
        if (activity == null) return false;
        ZonaData zonaData = activity.install.zonas.getID(numZona);
        Integer novoCanal = super.onMenuItemClick(item, zonaData);
        salvarCanal(activity, zonaData, novoCanal);
        // Once the activity is present, the menu click is always reported as handled, whether or
        // not the channel changed.
        return true;
    }

    private void salvarCanal(ConfigZonaActivity activity, ZonaData zonaData, Integer novoCanal) {
        Integer canal = null;
        if (zonaData != null) {
            canal = zonaData.getCanal();
        }
        // Examples: stored 2 and new 2 returns early; stored null and new 5 saves; stored 5 and
        // new null saves the null; both null returns.
        if ((novoCanal == null && canal == null) ||
                (novoCanal != null && novoCanal.equals(canal))) {
            return;
        }
        activity.log.write("Usuario alterou ZonaCanal para %s, iniciando sincronizacao",
                novoCanal!=null ? novoCanal.toString() : "null");
        // obterCriar is used instead of the zoneData passed in, so a zone with no data yet gets an
        // entry created.
        ZonaData novoZonaData = activity.install.zonas.obterCriar(numZona);
        novoZonaData.setCanal(novoCanal);
        novoZonaData.setFuncionou(false);
        novoZonaData.setFuncionouHD(false);
        Config config = activity.memoryStorage.getConfig();
        if (config != null) {
            // Blocks are refreshed before the sync, so the camera blocks pick up the new channel
            // and the cleared flags.
            activity.refreshBlocos(config);
            activity.iniciarSincronizacao(config, false);
        } else {
            activity.log.write("Trocou ZonaCanal, mas ERRO config retornado pelo " +
                    "memoryStorage is null!!");
        }
    }

}
