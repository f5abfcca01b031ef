/*
 * Shows whether the alarm is reachable through Alarmenet. It caches the install's online flag and
 * offline timestamp and rebuilds the help text only when either one differs. refreshBloco returns
 * whether it did so.
 */
package torlelor.viawebmobile.gui.conexoes;

import android.graphics.Color;
import android.view.View;

import java.text.DateFormat;
import java.util.Date;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;

class BaseStatusAlarmenetBloco extends NomeAjudaBloco
{
    static final String ID = "BaseStatusAlarmenetBloco";

    /**
     * Cached copies compared against install on each refresh; null means unknown.
     */
    private Long alarmenetData;
    private Boolean alarmenetOnline;

    BaseStatusAlarmenetBloco(BaseConexoesActivity activity, String nome)
    {
        super(activity, 120, nome);

        nomeColor = Color.GRAY;

        // The help text is built in the constructor, so it is ready before the first display.
        refreshBloco();
    }

    @Override
    protected String getID()
    {
        return ID;
    }

    @Override
    public boolean refreshBloco()
    {
        BaseConexoesActivity activity = (BaseConexoesActivity) weakActivity.get();

        if (activity == null) return false;

        boolean result = false;

        // A null ajuda1 forces the first build. The comparisons treat null as a value, so a cached
        // true against an install null counts as a change.
        if (ajuda1 == null || (alarmenetOnline == null && activity.install.alarmenetOnline != null)
                || (alarmenetOnline != null && !alarmenetOnline.equals(activity.install.alarmenetOnline)) ||
                (alarmenetData == null && activity.install.alarmenetData != null)
                || (alarmenetData != null && !alarmenetData.equals(activity.install.alarmenetData)))
        {
            alarmenetOnline = activity.install.alarmenetOnline;
            alarmenetData = activity.install.alarmenetData;

            result = true;

            // Online takes priority over any offline date.
            if (alarmenetOnline != null && alarmenetOnline)
            {
                ajuda1 = activity.getString(R.string.Online);
            }
            else if (alarmenetData == null)
            {
                ajuda1 = activity.getString(R.string.Offline);
            }
            else
            {
                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getBaseContext());
                java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getBaseContext());

                // alarmenetData is in seconds, so it is multiplied by 1000 for Date; for example,
                // 1700 becomes 1,700,000 ms. Local date and time are joined by a space.
                ajuda1 = activity.getString(R.string.Offline_desde_X, dateFormat.format(new Date(alarmenetData * 1000L)) + " " + timeFormat.format(new Date(alarmenetData * 1000L)));
            }
        }

        return result;
    }

    @Override
    public void onClick(View view)
    {

    }
}
