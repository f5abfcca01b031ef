/*
 * The zone screen's camera test block. It hands the zone's data and linked CFTV to BaseCameraBloco
 * for link testing, HD switching and recording success. The block is enabled only while the zone
 * has stored data, and each method re-reads the zone from install by numZona.
 */
package torlelor.viawebmobile.gui.configzona;

import torlelor.viawebmobile.config.CFTVData;
import torlelor.viawebmobile.config.ZonaData;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.BaseCameraBloco;

class ZonaCamTesteBloco extends BaseCameraBloco {
    public static final String ID = "ZonaCamTesteBloco";
    private int numZona;

    ZonaCamTesteBloco(BaseInstallActivity baseInstallActivity, int numZona) {
        super(baseInstallActivity, 160);
        this.numZona = numZona;
        // The first refresh sets enabled and the camera state from the zone as soon as the block
        // exists.
        refreshBloco();
    }

    @Override
    public boolean refreshBloco() {
        BaseInstallActivity baseInstallActivity = (BaseInstallActivity) weakActivity.get();
        if (baseInstallActivity == null) return false;
        ZonaData zonaData = baseInstallActivity.install.zonas.getID(numZona);
        boolean exists = (zonaData != null);
        boolean result = false;
        // With no zone data the base refresh is skipped. When the zone exists but has no CFTV,
        // getCftv's null is passed on as is.
        if (exists) {
            boolean newResult = super.refreshBloco(baseInstallActivity,
                    zonaData, zonaData.getCftv());
            if (newResult) {
                result = true;
            }
        }
        // enabled follows whether zone data exists, and a flip counts as a change. For example, a
        // block that was enabled for a zone with no data becomes disabled and returns true.
        if (enabled != exists) {
            result = true;
            enabled = exists;
        }
        return result;
    }

    @Override
    public void testarProximoLink() {
        BaseInstallActivity baseInstallActivity = (BaseInstallActivity) weakActivity.get();
        ZonaData zonaData = null;
        if (baseInstallActivity != null) {
            zonaData = baseInstallActivity.install.zonas.getID(numZona);
        }
        CFTVData cftvData = null;
        if (zonaData != null) {
            cftvData = zonaData.getCftv();
        }
        // With no activity or no CFTV there is no link to test, so the call does nothing.
        if (baseInstallActivity == null || cftvData == null) return;
        super.testarProximoLink(baseInstallActivity, cftvData);
    }

    @Override
    public boolean trocarHD() {
        BaseInstallActivity baseInstallActivity = (BaseInstallActivity) weakActivity.get();
        ZonaData zonaData = null;
        if (baseInstallActivity != null) {
            zonaData = baseInstallActivity.install.zonas.getID(numZona);
        }
        CFTVData cftvData = null;
        if (zonaData != null) {
            cftvData = zonaData.getCftv();
        }
        // Returns false without an activity or a CFTV; the short circuit keeps the base call from
        // running in that case.
        return baseInstallActivity != null && cftvData != null &&
                super.trocarHD(baseInstallActivity, zonaData, cftvData);
    }

    @Override
    public void onCameraSuccess() {
        BaseInstallActivity baseInstallActivity = (BaseInstallActivity) weakActivity.get();
        ZonaData zonaData = null;
        if (baseInstallActivity != null) {
            zonaData = baseInstallActivity.install.zonas.getID(numZona);
        }
        // The zone data is passed on even when null, which happens once the activity has been
        // released.
        super.onCameraSuccess(zonaData);
    }

    @Override
    protected String getID() {
        return ID;
    }

}
