/*
 * Builds the event-log block; a tap logs the action and opens MensagensActivity, passing the
 * current installation's user as an extra.
 */
package torlelor.viawebmobile.gui.alarme;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;
import torlelor.viawebmobile.gui.mensagem.MensagensActivity;

class MensagensBloco extends IconeNomeBloco {

    public static final String ID = "MensagensBloco";

    MensagensBloco(BaseInstallActivity activity) {
        super(activity, 110, activity.getString(R.string.Log_de_eventos));
        this.icone = R.drawable.ic_bloco_eventos;
    }

    @Override
    public void onClick(View v) {

        // The activity is held weakly; once it has been collected, the tap is ignored.
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get(); if (activity == null) return;

        activity.log.write("Bloco de Log de Eventos clicado, abrindo log de eventos");

        Intent intent = new Intent(activity.getApplicationContext(), MensagensActivity.class);
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        activity.startActivity(intent);
    }

    @Override
    protected String getID() {
        return ID;
    }
}
