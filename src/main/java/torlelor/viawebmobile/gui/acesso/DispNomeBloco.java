/*
 * Block that shows the device's descriptive name, editable only when the screen shows this phone.
 * onClick opens an AlertaDialog with a text field. onAlertaClick takes the typed name, stores it
 * on the device data and asks the activity to rename the device, and refreshBloco then picks up
 * the new name. The dialog is tracked by a fragment tag so it can be reconnected after the
 * activity is recreated.
 */
package torlelor.viawebmobile.gui.acesso;

import android.graphics.Color;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class DispNomeBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback
{
    public static final String ID = "DispNomeBloco";
    /**
     * Reused across clicks, and restored in the constructor from the fragment manager.
     */
    private AlertaDialog alertaDialog;

    DispNomeBloco(DispositivoActivity activity)
    {
        super(activity, 10, activity.getString(R.string.Nome_do_smartphone));
        refreshBloco();
        // A dialog left open when the activity was recreated is found by the same tag used in show
        // and gets this new block as its callback, so confirming it still reaches onAlertaClick.
        alertaDialog = (AlertaDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("DispNomeBloco.nomeAlerta");
        if (alertaDialog != null)
            alertaDialog.setCallback(this);
    }

    @Override
    protected String getID()
    {
        return ID;
    }

    @Override
    public boolean refreshBloco()
    {
        DispositivoActivity activity = (DispositivoActivity) weakActivity.get();
        if (activity == null || activity.device == null)
            return false;
        boolean algoMudou = false;
        String novaAjuda = activity.device.dispositivo.getNomeDescritivo(activity.getBaseContext());
        if (!novaAjuda.equals(ajuda1))
        {
            ajuda1 = novaAjuda;
            algoMudou = true;
        }
        // Other devices get a gray name, like the read-only sibling blocks, because their name
        // cannot be edited here.
        if (!activity.device.esteDevice)
            nomeColor = Color.GRAY;
        return algoMudou;
    }

    @Override
    public void onClick(View view)
    {
        DispositivoActivity activity = (DispositivoActivity) weakActivity.get();
        // Renaming is offered only for this phone; for any other device the click is ignored.
        if (activity == null || activity.device == null || !activity.device.esteDevice)
            return;
        activity.log.write("Bloco de Dispositivo-%d clicado para editar, abrindo dialog para digitar novo nome",
                activity.device.dispositivo.idDisp);
        if (alertaDialog == null)
        {
            alertaDialog = new AlertaDialog();
            alertaDialog
                    .setMensagem(activity.getString(R.string.Nome_do_smartphone))
                    .setBotaoOK(R.string.OK).setBotaoCancel(R.string.Cancelar);
        }
        // The field is prefilled with the current name on every open and limited to 45 characters.
        alertaDialog.setEditTextText(activity.device.dispositivo.nome)
                .setMaxLength(45)
                .setCallback(this)
                .show(activity.getSupportFragmentManager(), "DispNomeBloco.nomeAlerta");
    }

    @Override
    public void onAlertaClick(boolean right)
    {
        // Acts only on the right button; a missing, empty or unchanged text is ignored, so no
        // rename request is sent.
        if (!right || alertaDialog == null)
            return;
        String text = alertaDialog.editTextText;
        if (text == null || text.equals(""))
            return;
        DispositivoActivity activity = (DispositivoActivity) weakActivity.get();
        if (activity == null || activity.device == null)
            return;
        if (text.equals(activity.device.dispositivo.nome))
            return;
        activity.log.write("Usuario renomeou %d para %s, iniciando alteracao", activity.device.dispositivo.idDisp,
                text);
        // The local name is set before the request so that the refresh below already shows the new
        // name.
        activity.device.dispositivo.nome = text;
        activity.alterarNomeDevice(text);
        activity.blocosAdapter.refreshBloco(this);
    }
}
