/*
 * Shows one zone as a checkable row on the inhibit screen. Its checked state mirrors
 * InibirActivity's list, and clicks write back to that list. A delete gesture hides the zone
 * instead of removing it.
 */
package torlelor.viawebmobile.gui.zonas;

import android.view.View;

import torlelor.viawebmobile.config.TipoPermissao;

public class InibirBloco extends BaseZonaBloco {

    InibirBloco(InibirActivity activity, int index) {
        super(activity, index, index);
        mostrarCheckbox = true;
        refreshBloco();
    }

    @Override
    public boolean refreshBloco() {

        boolean changed = super.refreshBloco();

        InibirActivity activity = (InibirActivity) weakActivity.get();
        if (activity != null) {

            // Refreshing copies the activity's choice into the checkbox, and reports a change when
            // either the base data or the check changed.
            boolean checked = activity.isInibida(numZona);
            changed = changed || this.checked != checked;
            this.checked = checked;

        }

        return changed;

    }

    @Override
    public void onClick(View itemView) {

        InibirActivity activity = (InibirActivity) weakActivity.get();
        if (activity == null) return;

        activity.log.write("Bloco de Zona-%d clicado, switch %s", numZona, checked ? "ligado" : "desligado");
        // Passes the block's current checked value, which inibirZona adds to or removes from the
        // list.
        activity.inibirZona(numZona, checked);

    }

    @Override
    public boolean onDelete() {

        InibirActivity activity = (InibirActivity) weakActivity.get();

        // Para ocultar, nao remover!
        if (activity != null && activity.install.getPermissao(TipoPermissao.CONFIG_APP)) {

            activity.log.write("Bloco de Zona-%d clicado para ocultar: marcando e salvando", numZona);

            activity.install.zonas.obterCriar(numZona).setOculta(true);

            return true;

        }

        return false;

    }

}
