/*
 * A switch block on the zone screen that shows and sets the zone's shortcut flag. checked mirrors
 * ZonaData.getAtalho, with null read as off. A click that leaves checked different from the stored
 * value writes that value into the zone, refreshes the block and starts a sync.
 */
package torlelor.viawebmobile.gui.configzona;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.ZonaData;
import torlelor.viawebmobile.gui.bloco.SwitchAjudaBloco;

class ZonaAtalhoBloco extends SwitchAjudaBloco {
    /**
     * Fixed ID; ConfigZonaActivity looks the block up with it and getID returns it.
     */
    static final String ID = "ZonaAtalhoBloco";
    private int numZona;

    ZonaAtalhoBloco(ConfigZonaActivity configZonaActivity, int numZona) {
        super(configZonaActivity, 40, configZonaActivity.getString(R.string.Mostrar_atalho_para_a_zona));
        ajuda1 = configZonaActivity.getString(R.string.Util_quando_tem_imagem_de_camera);

        this.numZona = numZona;
        ZonaData zonaData = configZonaActivity.install.zonas.getID(this.numZona);
        Boolean atalho = null;
        if (zonaData != null) {
            atalho = zonaData.getAtalho();
        }
        mostrarSwitch = true;
        // Both null and false leave the switch unchecked.
        checked = atalho!=null && atalho==true;
    }

    @Override
    public boolean refreshBloco() {
        ConfigZonaActivity activity = (ConfigZonaActivity) weakActivity.get();
        if (activity == null) return false;
        boolean result = false;
        ZonaData zonaData = activity.install.zonas.getID(numZona);
        Boolean atalho = null;
        if (zonaData != null) {
            atalho = zonaData.getAtalho();
        }
        // The block is reported as changed only when the stored flag differs from the switch, and
        // then the stored value is copied into checked.
        if (checked != (atalho!=null && atalho)) {
            result = true;
            checked = atalho!=null && atalho;
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        ConfigZonaActivity activity = (ConfigZonaActivity) weakActivity.get();
        if (activity == null) return;
        ZonaData zonaData = activity.install.zonas.getID(numZona);
        Boolean atalho = null;
        if (zonaData != null) {
            atalho = zonaData.getAtalho();
        }
        // If checked already equals the stored flag, nothing changed, so the method returns
        // without logging or syncing.
        if (checked == (atalho!=null && atalho)) return;
        activity.log.write("Bloco de ZonaAtalho clicado, switch %s", checked ?
                "ligado" : "desligado");
        ZonaData novoZonaData = zonaData;
        if (novoZonaData == null) {
            // Zone data is created only when it is missing, so a zone with no data can still take
            // its first shortcut value.
            novoZonaData = activity.install.zonas.obterCriar(numZona);
        }
        novoZonaData.setAtalho(checked);
        // The block is refreshed through the adapter before the sync starts.
        activity.blocosAdapter.refreshBloco(this);
        Config config = activity.memoryStorage.getConfig();
        if (config != null) {
            activity.iniciarSincronizacao(config, false);
        } else {
            activity.log.write("Trocou atalho zona, mas ERRO config retornado " +
                    "pelo memoryStorage is null!!");
        }
    }

    @Override
    protected String getID() {
        return ID;
    }

}
