/*
 * A clickable list entry that opens the notification channel settings screen for the current
 * install. Its position 830 lies inside the 800..899 notification section. The click passes the
 * install's user under the extra key that names the installation.
 */
package torlelor.viawebmobile.gui.config;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeBloco;
import torlelor.viawebmobile.gui.confignotif.ConfigChannelsActivity;

class ConfigChannelsBloco extends NomeBloco {
    public static final String ID = "ConfigChannelsBloco";
    @Override
    protected String getID() {
        return ID;
    }

    ConfigChannelsBloco(BaseInstallActivity activity) {
        super(activity, 830, activity.getString(R.string.Configurar_notificacoes));
    }

    @Override
    public void onClick(View view) {
        // The activity is held weakly, so a click that arrives after the activity is gone returns
        // without logging or opening anything.
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null) return;
        activity.log.write("Bloco de ConfigChannels clicado, abrindo tela de Channels");
        Intent intent = new Intent(activity.getApplicationContext(), ConfigChannelsActivity.class);
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        activity.startActivity(intent);
    }
}
