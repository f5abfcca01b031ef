/*
 * Read-only block on the device screen that shows the date and time of the device's last cloud
 * access as its help text, formatted with the user's locale settings. refreshBloco recomputes the
 * text and reports whether it changed; clicks do nothing.
 */
package torlelor.viawebmobile.gui.acesso;

import android.graphics.Color;
import android.view.View;

import java.text.DateFormat;
import java.util.Date;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;

class DispAcessoBloco extends NomeAjudaBloco
{
    public static final String ID = "DispAcessoBloco";

    DispAcessoBloco(DispositivoActivity activity)
    {
        super(activity, 50, activity.getString(R.string.Ultimo_acesso_aa_nuvem));
        nomeColor = Color.GRAY;
        refreshBloco();
    }

    @Override
    protected String getID()
    {
        return ID;
    }

    @Override
    public void onClick(View view)
    {
        //nada
    }

    @Override
    public boolean refreshBloco()
    {
        DispositivoActivity activity = (DispositivoActivity) weakActivity.get();
        if (activity == null || activity.device == null)
            return false;
        boolean algoMudou = false;
        DateFormat df = android.text.format.DateFormat.getDateFormat(activity.getBaseContext());
        DateFormat df2 = android.text.format.DateFormat.getTimeFormat(activity.getBaseContext());
        String novaAjuda = null;
        if (activity.device.ultimoAcesso != null)
        {
            // ultimoAcesso is in seconds while Date expects milliseconds, hence the
            // multiplication; the date and time formats are applied to the same instant and joined
            // by a space.
            novaAjuda = df.format(new Date(activity.device.ultimoAcesso * 1000))
                    + " " + df2.format(new Date(activity.device.ultimoAcesso * 1000));
        }
        // Counts as changed when the text became null while one was shown, or when a new non-null
        // text differs; && binds tighter than ||, so equal texts return false.
        if (novaAjuda == null && ajuda1 != null || novaAjuda != null && !novaAjuda.equals(ajuda1))
        {
            ajuda1 = novaAjuda;
            algoMudou = true;
        }
        return algoMudou;
    }
}
