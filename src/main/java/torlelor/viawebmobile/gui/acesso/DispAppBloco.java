/*
 * Read-only block that shows which app the device runs and its version, e.g. "VIAWEB Mobile 3.2"
 * when versaoAPP is "3.2". refreshBloco derives the text from the device's app enum and reports
 * whether the shown text changed, so the adapter redraws only on a real change.
 */
package torlelor.viawebmobile.gui.acesso;

import android.graphics.Color;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.service.DispositivoData;

class DispAppBloco extends NomeAjudaBloco
{
    public static final String ID = "DispAppBloco";

    DispAppBloco(DispositivoActivity activity)
    {
        super(activity, 30, activity.getString(R.string.Aplicativo_instalado));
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
        String novaAjuda = null;
        // With no app value the text stays null, and the version is then left out even if it is
        // known.
        if (activity.device.dispositivo.app != null)
        {
            // VW_STUDIO and ALARMENET get their own names; any other app value is shown as VIAWEB
            // Mobile.
            if (activity.device.dispositivo.app == DispositivoData.AppViaweb.VW_STUDIO)
                novaAjuda = "VIAWEB Studio";
            else if (activity.device.dispositivo.app == DispositivoData.AppViaweb.ALARMENET)
                novaAjuda = "AlarmeNET.com Mobile";
            else
                novaAjuda = "VIAWEB Mobile";
        }
        if (novaAjuda != null && activity.device.dispositivo.versaoAPP != null)
            novaAjuda += " " + activity.device.dispositivo.versaoAPP;
        // A null result clears a shown text; otherwise the text is replaced only when it differs,
        // so unchanged data returns false.
        if (novaAjuda == null && ajuda1 != null || novaAjuda != null && !novaAjuda.equals(ajuda1))
        {
            ajuda1 = novaAjuda;
            algoMudou = true;
        }
        return algoMudou;
    }
}
