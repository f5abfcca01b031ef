/*
 * Shows the Direct (DDNS) connection status from install.ddnsOnline and install.ddnsData.
 * refreshBloco keeps copies of the last values shown and rebuilds the help text only when either
 * differs or no text exists yet. The block has no click action.
 */
package torlelor.viawebmobile.gui.conexoes;

import android.graphics.Color;
import android.view.View;

import java.text.DateFormat;
import java.util.Date;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;

class StatusDirectBloco extends NomeAjudaBloco {

    static final String ID = "StatusDirectBloco";

    /**
     * Last values shown, used only for change detection; both null-safe comparisons treat null
     * versus non-null as a change.
     */
    private Boolean ddnsOnline;
    private Long    ddnsData;

    StatusDirectBloco(ConexoesActivity activity) {
        super(activity, 20, activity.getString(R.string.Conexao_Viaweb_DDNS_Direct));
        this.nomeColor = Color.GRAY;
        refreshBloco();
    }

    @Override
    public boolean refreshBloco() {
        ConexoesActivity activity = (ConexoesActivity) weakActivity.get();
        if (activity == null) {
            return false;
        }
        // A null ajuda1 forces the first refresh to render.
        boolean changed = (ajuda1 == null || (ddnsOnline == null && activity.install.ddnsOnline != null) ||
                (ddnsOnline != null && !ddnsOnline.equals(activity.install.ddnsOnline)) ||
                (ddnsData == null && activity.install.ddnsData != null) ||
                (ddnsData != null && !ddnsData.equals(activity.install.ddnsData)));
        if (changed) {
            ddnsOnline = activity.install.ddnsOnline;
            ddnsData = activity.install.ddnsData;
            // Online wins over any date; offline with no date shows plain Offline.
            if (ddnsOnline != null && ddnsOnline) {
                ajuda1 = activity.getString(R.string.Online);
            } else if (ddnsData == null) {
                ajuda1 = activity.getString(R.string.Offline);
            } else {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getBaseContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getBaseContext());
                // ddnsData is in seconds and is multiplied by 1000 for Date, so 1500 becomes
                // 1500000 ms, formatted with the device's date and time formats.
                ajuda1 = activity.getString(R.string.Offline_desde_X, dateFormat.format(new Date(ddnsData * 1000)) + " " + timeFormat.format(new Date(ddnsData * 1000)));
            }
        }
        return changed;
    }

    @Override
    protected String getID() {
        return ID;
    }

    @Override
    public void onClick(View v) {
    }

}
