/*
 * Shows the camera linked to one zone, as a block with the fixed ID so that ZonaActivity keeps at
 * most one. Each method reads the zone's CFTV data again when called, then passes the activity,
 * zone and camera to BaseCameraBloco's helpers.
 */
package torlelor.viawebmobile.gui.zonas;

import torlelor.viawebmobile.config.CFTVData;
import torlelor.viawebmobile.config.ZonaData;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.BaseCameraBloco;

class ZonaCameraBloco extends BaseCameraBloco {

    private ZonaData zona;
    public static final String ID = "ZonaCameraBloco";

    ZonaCameraBloco(BaseInstallActivity activity, ZonaData zona) {
        // Passes the value 10 to the base camera block.
        super(activity, 10);
        reajustarVideo = true;
        this.zona = zona;
        refreshBloco();
    }

    @Override
    protected String getID() { return ID; }

    @Override
    public boolean refreshBloco() {

        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity != null) {
            // Reports a change only when the activity is alive and the base refresh reports one;
            // otherwise it returns false.
            if (super.refreshBloco(activity, zona, zona.getCftv())) return true;
        }

        return false;

    }

    @Override
    public void testarProximoLink() {

        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        CFTVData cftv = zona.getCftv();
        // Link testing stops when the screen is gone or the zone no longer has a camera.
        if (activity == null || cftv == null) return;

        super.testarProximoLink(activity, cftv);

    }

    @Override
    public boolean trocarHD() {

        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        CFTVData cftv = zona.getCftv();
        if (activity == null || cftv == null) return false;

        return super.trocarHD(activity, zona, cftv);

    }

    @Override
    public void onCameraSuccess() {
        super.onCameraSuccess(zona);
    }

}
