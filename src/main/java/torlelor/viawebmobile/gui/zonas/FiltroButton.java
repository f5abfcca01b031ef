/*
 * Toolbar button on the inhibit screen that switches between showing all zones and only open
 * zones. Each click flips the activity's filtrarZonasAbertas flag, updates the button's title and
 * icon to match, and rebuilds the blocks from the current configuration.
 */
package torlelor.viawebmobile.gui.zonas;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.util.ToolbarButton;

public class FiltroButton extends ToolbarButton {

    FiltroButton(InibirActivity activity) {
        super(activity);
    }

    void loadIdRes() {
        // Title and icon are set from the current filter before the button is bound to its view.
        refresh();
        super.setIdRes(R.id.buttonFiltro, 0, 0);
    }

    private void refresh() {
        InibirActivity activity = (InibirActivity) weakActivity.get();
        if (activity == null) return;
        super.setTitulo(activity.getString(activity.filtrarZonasAbertas ? R.string.Zonas_abertas : R.string.Todas_as_zonas));
        super.setIcone(activity.filtrarZonasAbertas ? R.drawable.ic_botao_znaberta : R.drawable.ic_botao_zonas);
    }

    @Override
    public void onClick() {
        InibirActivity activity = (InibirActivity) weakActivity.get();
        if (activity == null) return;
        activity.filtrarZonasAbertas = !activity.filtrarZonasAbertas;
        activity.log.write("Botao de Filtrar Zonas clicado, mostrando %s",
                activity.filtrarZonasAbertas ? "zonas abertas" : "todas as zonas");
        refresh();
        // efetuar a mudanca exibicao dos blocos
        Config config = activity.memoryStorage.getConfig();
        if (config != null) activity.refreshBlocos(config);
    }
}
