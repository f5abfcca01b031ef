/*
 * Lists every zone of the install, with no filter. For each index it reuses the zone's block, or
 * creates one when it is missing.
 */
package torlelor.viawebmobile.gui.zonas;

import android.os.Bundle;

import torlelor.viawebmobile.R;

public class ZonasActivity extends BaseZonasActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (cancelarActivity) return;

        super.setTitle(R.string.Zonas);

        log.write("Tela de Zonas %s carregada!", userInstall);

    }

    @Override
    void refreshZonaBloco(int index) {

        // Finding the block by its zone ID lets repeated refreshes update rows in place instead of
        // adding duplicates.
        ZonaBloco zonaBloco = (ZonaBloco) blocosAdapter.procurarBloco(ZonaBloco.getID(index));
        if (zonaBloco != null)
            blocosAdapter.refreshBloco(zonaBloco);
        else {
            zonaBloco = new ZonaBloco(this, index);
            blocosAdapter.adicionarBloco(zonaBloco);
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.zonas_activity;
    }

}
