/*
 * Shows when the last command was executed via Direct, taking the later of the install's external
 * and internal command timestamps. The date and time are rebuilt only when that value changes;
 * when both timestamps are null, a never-used message is shown instead.
 */
package torlelor.viawebmobile.gui.conexoes;

import android.graphics.Color;
import android.view.View;

import java.text.DateFormat;
import java.util.Date;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;

class ComandoDirectBloco extends NomeAjudaBloco
{
    static final String ID = "ComandoDirectBloco";

    /**
     * The timestamp last shown, in seconds.
     */
    private Long dataUltimoComando;

    ComandoDirectBloco(ConexoesActivity activity)
    {
        super(activity, 30, activity.getString(R.string.Ultimo_comando_executado_via_Direct));

        nomeColor = Color.GRAY;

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
        ConexoesActivity activity = (ConexoesActivity)weakActivity.get();

        if (activity == null) return false;

        boolean result = false;

        Long dataUltimoComandoExterno;

        // For example, external 500 and internal 700 gives 700, and external null gives the
        // internal value, which may itself be null. Equal values pick external.
        if (activity.install.dataUltimoComandoExterno != null && (activity.install.dataUltimoComandoInterno == null || activity.install.dataUltimoComandoExterno >= activity.install.dataUltimoComandoInterno))
        {
            dataUltimoComandoExterno = activity.install.dataUltimoComandoExterno;
        }
        else
        {
            dataUltimoComandoExterno = activity.install.dataUltimoComandoInterno;
        }

        // A null ajuda1 forces the first build; null-aware comparison detects any change,
        // including to or from null.
        if (ajuda1 == null || (dataUltimoComando == null && dataUltimoComandoExterno != null) || (dataUltimoComando != null && !dataUltimoComando.equals(dataUltimoComandoExterno)))
        {
            dataUltimoComando = dataUltimoComandoExterno;

            result = true;

            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getBaseContext());
            java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getBaseContext());

            // Seconds are multiplied by 1000 for Date.
            ajuda1 = dataUltimoComandoExterno != null ? dateFormat.format(new Date(dataUltimoComandoExterno * 1000L)) + " " + timeFormat.format(new Date(dataUltimoComandoExterno * 1000L)) : activity.getString(R.string.Conexao_nunca_foi_utilizada);
        }

        return result;
    }

    @Override
    public void onClick(View view)
    {

    }
}
