/*
 * Read-only block that shows the date the app was installed on the device, using only the locale's
 * date format and no time. refreshBloco reports whether the text changed so the adapter redraws
 * only when needed.
 */
package torlelor.viawebmobile.gui.acesso;

import android.graphics.Color;
import android.view.View;

import java.text.DateFormat;
import java.util.Date;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;

class DispDataBloco extends NomeAjudaBloco
{
    public static final String ID = "DispDataBloco";

    DispDataBloco(DispositivoActivity activity)
    {
        super(activity, 40, activity.getString(R.string.Data_de_instalacao_do_aplicativo));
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
        String novaAjuda = null;
        if (activity.device.dispositivo.dataInstalacao != null)
            novaAjuda = df.format(new Date(activity.device.dispositivo.dataInstalacao * 1000));
        if (novaAjuda == null && ajuda1 != null || novaAjuda != null && !novaAjuda.equals(ajuda1))
        {
            ajuda1 = novaAjuda;
            algoMudou = true;
        }
        return algoMudou;
    }
}
