/*
 * A clickable list entry that opens the camera and DVR editing screen for the current install. Its
 * position 310 lies inside the 300..399 cameras section whose header uses 300. The click passes
 * the install's user under the extra key that names the installation.
 */
package torlelor.viawebmobile.gui.config;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeBloco;
import torlelor.viawebmobile.gui.configcftv.ConfigCFTVsActivity;

class ConfigCFTVsBloco extends NomeBloco {
    public static final String ID = "ConfigCFTVsBloco";
    @Override
    protected String getID() {
        return ID;
    }

    ConfigCFTVsBloco(BaseInstallActivity activity) {
        super(activity, 310, activity.getString(R.string.Editar_cameras_e_DVRs));
    }

    @Override
    public void onClick(View view) {
        // The activity is held weakly, so a click that arrives after the activity is gone does
        // nothing.
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null) return;
        activity.log.write("Bloco de ConfigCFTVs clicado, abrindo tela Editar CFTVs");
        // Abrir activity
        Intent intent = new Intent(activity.getApplicationContext(), ConfigCFTVsActivity.class);
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        activity.startActivity(intent);
    }
}
