/*
 * A clickable list entry that opens the PGM automation editing screen for the current install. Its
 * position 510 lies inside the 500..599 automation section. The click passes the install's user
 * under the extra key that names the installation.
 */
package torlelor.viawebmobile.gui.config;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeBloco;
import torlelor.viawebmobile.gui.configpgm.ConfigPGMsActivity;

class ConfigPGMsBloco extends NomeBloco {
    public static final String ID = "ConfigPGMsBloco";
    @Override
    protected String getID() {
        return ID;
    }

    ConfigPGMsBloco(BaseInstallActivity activity) {
        super(activity, 510, activity.getString(R.string.Editar_automacoes_PGMs));
    }

    @Override
    public void onClick(View view) {
        // The activity is held weakly, so a click that arrives after the activity is gone returns
        // without logging or opening anything.
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null) return;
        activity.log.write("Bloco de ConfigPGMs clicado, abrindo tela Editar PGMs");
        // Abrir activity
        Intent intent = new Intent(activity.getApplicationContext(), ConfigPGMsActivity.class);
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        activity.startActivity(intent);
    }
}
