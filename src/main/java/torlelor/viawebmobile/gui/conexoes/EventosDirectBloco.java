/*
 * Switch block that decides whether alarm events are sent by Direct or by Viaweb Cloud.
 * refreshBloco copies the install's eventosDirect flag into the switch state and help text, and
 * enables the switch only when both connection sequences are known. It returns true only when
 * something shown has changed. onClick saves the switch state back to the install and then
 * restarts synchronization with the current config.
 */
package torlelor.viawebmobile.gui.conexoes;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.SwitchAjudaBloco;

class EventosDirectBloco extends SwitchAjudaBloco {

    public static final String ID = "EventosDirectBloco";

    private Boolean eventosDirect;

    EventosDirectBloco(ConexoesActivity activity) {
        super(activity, 210, activity.getString(R.string.Enviar_eventos_pelo_Direct));
        this.mostrarSwitch = true;
        refreshBloco();
    }

    @Override
    public boolean refreshBloco() {
        ConexoesActivity activity = (ConexoesActivity) weakActivity.get();
        if (activity == null) {
            return false;
        }
        boolean changed = false;
        // Both activity.sequenciaDirect and activity.sequenciaCloud must be nonzero; if either is
        // still 0, the switch stays disabled.
        boolean enabled = activity.sequenciaDirect != 0 && activity.sequenciaCloud != 0;
        if (this.enabled != enabled) {
            this.enabled = enabled;
            changed = true;
        }
        Boolean eventosDirect = activity.install.getEventosDirect();
        // A null value from the install counts as false; the else branch leaves a true value as it
        // is.
        if (eventosDirect == null) eventosDirect = false;
        else if (eventosDirect) eventosDirect = true;
        // this.eventosDirect is null until the first refresh, so the help text is always set once,
        // then only when the flag flips.
        if (this.eventosDirect == null || !this.eventosDirect.equals(eventosDirect)) {
            this.ajuda1 = activity.getString(eventosDirect ? R.string.Desmarque_para_enviar_eventos_pelo_Viaweb_Cloud : R.string.Os_eventos_estao_sendo_enviados_pelo_Viaweb_Cloud);
            this.eventosDirect = eventosDirect;
            changed = true;
        }
        if (this.checked != eventosDirect) {
            this.checked = eventosDirect;
            changed = true;
        }
        return changed;
    }

    @Override
    protected String getID() {
        return ID;
    }

    @Override
    public void onClick(View v) {
        ConexoesActivity activity = (ConexoesActivity) weakActivity.get();
        if (activity == null) {
            return;
        }
        activity.log.write("Bloco de EventosDirect clicado, switch %s", (checked ? "ligado" : "desligado"));
        // The install is updated even when the config lookup below fails; only the restart of
        // synchronization is skipped then.
        activity.install.setEventosDirect(checked);
        Config config = activity.memoryStorage.getConfig();
        if (config == null) {
            activity.log.write("Trocou eventosDirect, mas ERRO config retornado pelo memoryStorage is null!");
            return;
        }
        activity.iniciarSincronizacao(config, true);
    }
}
