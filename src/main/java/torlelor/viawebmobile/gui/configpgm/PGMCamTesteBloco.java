/*
 * Camera-test block of the PGM configuration screen. Each method fetches the ConfigPGMActivity
 * through weakActivity, takes the PGM's CFTV data and hands both to the matching BaseCameraBloco
 * helper. When the activity or data is missing, a method does nothing or returns false.
 * refreshBloco also keeps enabled in step with whether a PGM exists.
 */
package torlelor.viawebmobile.gui.configpgm;

import torlelor.viawebmobile.config.CFTVData;
import torlelor.viawebmobile.config.PGMData;
import torlelor.viawebmobile.gui.bloco.BaseCameraBloco;

class PGMCamTesteBloco extends BaseCameraBloco {
    public static final String ID = "PGMCamTesteBloco";

    PGMCamTesteBloco(ConfigPGMActivity activity) {
        super(activity, 160);
        // Sets enabled and the camera state from the current PGM as soon as the block is built.
        refreshBloco();
    }

    @Override
    public boolean refreshBloco() {
        boolean modificado = false;
        ConfigPGMActivity configPGMActivity = (ConfigPGMActivity)this.weakActivity.get();
        if (configPGMActivity == null) {
            return false;
        } else {
            boolean habilitado = configPGMActivity.pgm != null;
            if (habilitado) {
                modificado = super.refreshBloco(configPGMActivity, configPGMActivity.pgm, configPGMActivity.pgm.getCftv());
            }

            // A flip of enabled returns true even when super reported no change. For example, pgm
            // turning null while enabled was true sets enabled to false and returns true.
            if (this.enabled == habilitado) {
                return modificado;
            } else {
                this.enabled = habilitado;
                return true;
            }
        }
    }

    @Override
    public void testarProximoLink() {
        ConfigPGMActivity configPGMActivity = (ConfigPGMActivity)this.weakActivity.get();
        // The CFTV data is reached through both the activity and its pgm, so a missing link
        // anywhere in that chain makes this call a no-op.
        CFTVData cftv = configPGMActivity != null && configPGMActivity.pgm != null ? configPGMActivity.pgm.getCftv() : null;
        if (configPGMActivity != null && cftv != null) {
            super.testarProximoLink(configPGMActivity, cftv);
        }
    }

    @Override
    public boolean trocarHD() {
        ConfigPGMActivity configPGMActivity = (ConfigPGMActivity)this.weakActivity.get();
        CFTVData cftv = configPGMActivity != null && configPGMActivity.pgm != null ? configPGMActivity.pgm.getCftv() : null;
        return configPGMActivity != null && cftv != null ? super.trocarHD(configPGMActivity, configPGMActivity.pgm, cftv) : false;
    }

    @Override
    public void onCameraSuccess() {
        ConfigPGMActivity configPGMActivity = (ConfigPGMActivity)this.weakActivity.get();
        // Unlike the other methods, this one forwards even when the activity or PGM is gone,
        // passing null to super.
        PGMData pgmData = configPGMActivity != null ? configPGMActivity.pgm : null;
        super.onCameraSuccess(pgmData);
    }

    @Override
    protected String getID() { return ID; }
}
