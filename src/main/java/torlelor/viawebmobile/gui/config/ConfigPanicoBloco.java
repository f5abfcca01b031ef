/*
 * A list entry at 720 that opens the panic event editing screen. It is enabled only when the
 * install has diversos with a panic event set. The constructor sets enabled directly, and
 * refreshBloco recomputes it with the same test. It returns true only when the value flips.
 */
package torlelor.viawebmobile.gui.config;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeBloco;
import torlelor.viawebmobile.gui.configpanico.ConfigPanicoActivity;

class ConfigPanicoBloco extends NomeBloco {
    public static final String ID = "ConfigPanicoBloco";
    @Override
    protected String getID() {
        return ID;
    }

    ConfigPanicoBloco(BaseInstallActivity activity) {
        super(activity, 720, activity.getString(R.string.Editar_evento_de_panico));
        // Both null checks are needed: diversos itself may be missing, not just its panic event.
        enabled = activity.install.diversos != null && activity.install.diversos.getPanicoEvento() != null;
    }

    @Override
    public boolean refreshBloco() {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null)  return false;
        boolean changed = false;
        // The local enabled shadows the field, and this.enabled holds the stored state. For
        // example, with diversos present but no panic event the test gives false. If the field was
        // true, it becomes false and true is returned.
        boolean enabled = activity.install.diversos != null && activity.install.diversos.getPanicoEvento() != null;
        if (this.enabled != enabled) {
            this.enabled = enabled;
            changed = true;
        }
        return changed;
    }

    @Override
    public void onClick(View view) {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null) return;
        activity.log.write("Bloco de ConfigPanico clicado, abrindo tela de Panico");
        //Abrir activity
        Intent intent = new Intent(activity.getApplicationContext(), ConfigPanicoActivity.class);
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        activity.startActivity(intent);
    }
}
