/*
 * A list entry at 840 that opens the event customization screen and, without a Plus license, shows
 * a notice in its second help text. The constructor runs refreshBloco once so the notice is set
 * before the block is first shown. Later passes from the screen's refresh update it when the
 * license changes.
 */
package torlelor.viawebmobile.gui.config;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.configevento.ConfigEventosActivity;

class ConfigEventosBloco extends NomeAjudaBloco {
    public static final String ID = "ConfigEventosBloco";
    @Override
    protected String getID() {
        return ID;
    }

    ConfigEventosBloco(BaseInstallActivity activity) {
        super(activity, 840, activity.getString(R.string.Personalizar_eventos));
        refreshBloco();
    }

    @Override
    public boolean refreshBloco() {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null)  return false;
        boolean changed = false;
        //Aviso de recurso exclusivo Plus
        boolean temLicencaPlus = activity.install.temLicencaPlus();
        // ajuda2 should be null exactly when the license is present, so this only fires when that
        // pairing is broken. For example, with no license and ajuda2 null, true != false, so the
        // notice is set and true is returned. A later pass in the same state returns false.
        if ((ajuda2 == null) != temLicencaPlus) {
            ajuda2 = temLicencaPlus ? null : activity.getString(R.string.Exclusivo_para_assinantes_Plus);
            changed = true;
        }
        return changed;
    }

    @Override
    public void onClick(View view) {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null) return;
        activity.log.write("Bloco de ConfigEventos clicado, abrindo tela de ConfigEventos");
        //Abrir activity
        Intent intent = new Intent(activity.getApplicationContext(), ConfigEventosActivity.class);
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        activity.startActivity(intent);
    }
}
