/*
 * Switch block that shows and stores the RTSP-over-TCP preference held in the in-memory Config,
 * where a missing config or a null rtspTcp counts as on. refreshBloco derives checked and the
 * matching help text from the config. onClick writes the switch state back to disk and then relies
 * on refreshBloco to update the text.
 */
package torlelor.viawebmobile.gui.configapp;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.bloco.SwitchAjudaBloco;

class RtspTcpBloco extends SwitchAjudaBloco {
    static final String ID = "RtspTcpBloco";

    RtspTcpBloco(BaseActivity act) {
        super(act, 30, act.getString(R.string.Preferir_RTSP_sobre_TCP));

        Config config = act.memoryStorage.getConfig();
        Boolean rtspTcp = config != null ? config.rtspTcp : null;

        mostrarSwitch = true;
        // Comeca invertido para que refreshBloco detecte a mudanca e preencha ajuda1
        checked = (rtspTcp != null && !rtspTcp.booleanValue());

        refreshBloco();
    }

    @Override
    public boolean refreshBloco() {
        BaseActivity act = weakActivity.get();
        if (act == null) {
            return false;
        } else {
            boolean modif = false;
            Config config = act.memoryStorage.getConfig();
            Boolean rtspTcp = config != null ? config.rtspTcp : null;

            // Returns true only when checked flips, which is also the only time ajuda1 is
            // rewritten.
            boolean novoChecked = (rtspTcp == null || rtspTcp.booleanValue());
            if (checked != novoChecked) {
                checked = novoChecked;
                ajuda1 = act.getString(checked ? R.string.Se_TCP_falhar_tenta_UDP_depois :
                        R.string.Se_UDP_falhar_tenta_TCP_depois);
                modif = true;
            }
            return modif;
        }
    }

    @Override
    public void onClick(View view) {
        BaseActivity act = weakActivity.get();
        if (act == null) {
            return;
        } else {
            act.log.write("Bloco de RtspTcp clicado, switch %s", checked ? "ligado" : "desligado");
            Config config = act.memoryStorage.getConfig();
            Boolean rtspTcp = config != null ? config.rtspTcp : null;

            boolean novoChecked = (rtspTcp == null || rtspTcp.booleanValue());
            // A difference means the switch was moved away from the stored value; when config is
            // null nothing is saved.
            if (checked != novoChecked) {
                if (config != null) {
                    config.rtspTcp = checked;
                    config.salvarEmDisco(act.log, act.getBaseContext());
                }
                // Setting checked back to the old stored value makes the next refreshBloco see it
                // differ from the newly saved value, so it sets checked again and swaps ajuda1 to
                // the matching text.
                checked = novoChecked;

                act.blocosAdapter.refreshBloco(this);
            }
        }
    }

    @Override
    protected String getID() { return ID; }
}
