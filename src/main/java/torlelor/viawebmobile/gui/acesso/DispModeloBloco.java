/*
 * Read-only block that describes the device hardware and system, built from modelo, sistema and
 * versaoOS. refreshBloco recomputes the text and reports whether it changed.
 */
package torlelor.viawebmobile.gui.acesso;

import android.graphics.Color;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;

class DispModeloBloco extends NomeAjudaBloco
{
    public static final String ID = "DispModeloBloco";

    DispModeloBloco(DispositivoActivity activity)
    {
        super(activity, 20, activity.getString(R.string.Modelo_do_smartphone));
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
        String novaAjuda = activity.device.dispositivo.modelo;
        // Parts are joined only when present: with modelo "X", sistema "Android" and versaoOS "12"
        // the text is "X, Android 12"; without modelo it is "Android 12"; the OS version is
        // dropped whenever sistema is null.
        if (activity.device.dispositivo.sistema != null)
        {
            if (novaAjuda != null)
                novaAjuda += ", " + activity.device.dispositivo.sistema;
            else
                novaAjuda = activity.device.dispositivo.sistema;
            if (activity.device.dispositivo.versaoOS != null)
                novaAjuda += " " + activity.device.dispositivo.versaoOS;
        }
        if (novaAjuda == null && ajuda1 != null || novaAjuda != null && !novaAjuda.equals(ajuda1))
        {
            ajuda1 = novaAjuda;
            algoMudou = true;
        }
        return algoMudou;
    }
}
