/*
 * Builds the zones block; a tap opens the zones screen for the installation's user. Deleting does
 * not remove zone data; with CONFIG_APP permission it only sets the stored flag that shows zones
 * to false. The ID is fixed, so there is a single zones block.
 */
package torlelor.viawebmobile.gui.alarme;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;
import torlelor.viawebmobile.gui.zonas.ZonasActivity;

class ZonasBloco extends IconeNomeBloco {

    public static final String ID ="ZonasBloco";

    ZonasBloco(BaseInstallActivity activity) {
        super(activity, 50, activity.getString(R.string.Zonas));
        this.icone = R.drawable.ic_bloco_zona;
    }

    @Override
    public void onClick(View v) {

        // The activity is held weakly; if it is gone, the tap is ignored.
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get(); if (activity == null) return;

        activity.log.write("Bloco de Zonas clicado, abrindo tela de zonas");

        Intent intent = new Intent(activity.getApplicationContext(), ZonasActivity.class);
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        activity.startActivity(intent);
    }

    @Override
    public boolean canDelete() {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        // Delete is offered only when the activity and install exist and the user has CONFIG_APP.
        return activity != null && activity.install != null && activity.install.getPermissao(TipoPermissao.CONFIG_APP);
    }

    @Override
    public boolean onDelete() {

        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get(); if (activity == null) return false;

        // The permission is checked again when the delete runs; without it, false reports that
        // nothing changed.
        if (activity.install.getPermissao(TipoPermissao.CONFIG_APP)) {

            activity.log.write("Bloco de Zonas clicado para apagar, marcando para excluir");
            // Hiding the block means setting the stored flag to false; true reports that it was
            // hidden.
            activity.install.obterCriarDiversos().setMostrarZonas(false);
            return true;
        }

        return false;
    }

    @Override
    protected String getID() {
        return ID;
    }
}
