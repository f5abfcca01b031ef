/*
 * Connects a camera test block to the configuration activity's in-memory cftv. Each override looks
 * up the activity through weakActivity, stops if it is gone, and forwards to the base class with
 * no camera (null) and the activity's cftv.
 */
package torlelor.viawebmobile.gui.configcftv;

import torlelor.viawebmobile.gui.bloco.BaseCameraBloco;

class CFTVCamTesteBloco extends BaseCameraBloco {
	public static final String ID = "CFTVCamTesteBloco";

	CFTVCamTesteBloco(ConfigCFTVActivity a) {
		super(a, 160);
        refreshBloco();
	}
	
	@Override
	public boolean refreshBloco() {
		boolean ret;
		ConfigCFTVActivity a = (ConfigCFTVActivity) weakActivity.get();

		// A collected activity reports no change, so the block is not redrawn.
		if (a == null)
			return false;

		ret = super.refreshBloco(a, null, a.cftv);

		return ret;
	}

    @Override
    public void testarProximoLink() {
        ConfigCFTVActivity a = (ConfigCFTVActivity) weakActivity.get();

        if (a != null && a.cftv != null) {
            super.testarProximoLink(a, a.cftv);
        }
    }

    @Override
    public boolean trocarHD() {
        ConfigCFTVActivity a = (ConfigCFTVActivity) weakActivity.get();
        // Short-circuits to false when the activity or cftv is missing, so the base call only ever
        // sees a non-null cftv.
        return a != null && a.cftv != null && super.trocarHD(a, null, a.cftv);
    }

	@Override
	public void onCameraSuccess() {
		super.onCameraSuccess(null);
	}

	@Override
	protected String getID() {
		return CFTVCamTesteBloco.ID;
	}

}
