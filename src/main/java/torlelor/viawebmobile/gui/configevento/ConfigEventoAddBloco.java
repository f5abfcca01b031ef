/*
 * Adds a fixed bloco at the end of the eventos list that asks the user for a 4-digit hex event
 * code in a HexaKeyboardDialog. When the dialog confirms, the code is checked as hex, a new evento
 * with that code is created in install.eventos unless it already exists, and ConfigEventoActivity
 * opens on it. The dialog is kept in the FragmentManager under a fixed tag. Both the constructor
 * and onClick look it up there so that one instance is reused and its callback is attached again
 * after the activity is recreated.
 */
package torlelor.viawebmobile.gui.configevento;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.EventoData;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.HexaKeyboardDialog;
import torlelor.viawebmobile.util.ByteUtil;

class ConfigEventoAddBloco extends NomeAjudaBloco
                    implements HexaKeyboardDialog.HexaKeyboardCallback
{
    /**
     * Used by ConfigEventosActivity to find this bloco in the adapter.
     */
    public static final String ID = "ConfigEventoAddBloco";

    private HexaKeyboardDialog hexaKeyboardDialog;

    ConfigEventoAddBloco(BaseInstallActivity activity)
    {
        super(activity, 70000, activity.getString(R.string.Adicionar_evento_personalizado));
        refreshBloco();

        // A dialog restored by the FragmentManager after recreation would still point at the old
        // bloco, so the callback is set again here.
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        hexaKeyboardDialog =
                (HexaKeyboardDialog) fragmentManager
                        .findFragmentByTag("ConfigEventoAddBloco.hexaKeyboard");

        if (hexaKeyboardDialog != null)
            hexaKeyboardDialog.setCallback(this);
    }

    @Override
    protected String getID()
    { return ID; }

    @Override
    public boolean refreshBloco()
    {
        // Returns true only when the help text actually changed, so the adapter can count it as
        // modified.
        boolean mudou = false;
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null)
            return mudou;

        boolean podeCriarEventoCustomizado =
                activity.install.temLicencaPlus();
        // ajuda2 is null exactly when the installation has a Plus license, and it is only
        // rewritten when that pairing no longer holds.
        if ((this.ajuda2 == null) != podeCriarEventoCustomizado)
        {
            this.ajuda2 = (podeCriarEventoCustomizado ?
                    null :
                    activity.getString(R.string.Exclusivo_para_assinantes_Plus));
            mudou = true;
        }

        return mudou;
    }

    @Override
    public boolean canMove()
    { return false; }

    @Override
    public void onClick(View v)
    {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity==null)
            return;

        activity.log.write("Bloco de EventoAdd clicado, solicitando codigo de evento para o usuario");

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The tag lookup keeps a second dialog from being added when one is already showing; in
        // that case the typed text is cleared instead.
        hexaKeyboardDialog =
                (HexaKeyboardDialog) fragmentManager
                        .findFragmentByTag("ConfigEventoAddBloco.hexaKeyboard");

        if (hexaKeyboardDialog == null)
        {
            // Minimum and maximum length are both 4, so only complete 4-digit codes are returned.
            int digits = 4;
            hexaKeyboardDialog = new HexaKeyboardDialog();
            hexaKeyboardDialog.configurar(R.string.Codigo_do_evento,
                    R.string.OK, R.string.Cancelar, digits, digits, null, this);

            fragmentManager
                    .beginTransaction()
                    .add(hexaKeyboardDialog, "ConfigEventoAddBloco.hexaKeyboard")
                    .commit();
        }
        else
            hexaKeyboardDialog.apagarString();
    }

    @Override
    public void onHexaKeyboardSuccess(String hexa)
    {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity==null)
            return;

        // A null from fromHexString is taken as input that is not valid hex, and nothing is
        // created or opened.
        if (ByteUtil.fromHexString(hexa)==null)
        {
            activity.log.write("ERRO: evento %s digitado pelo usuario nao eh hexa", hexa);
            return;
        }

        boolean eventoExistente = false;
        for (int i = 0, size= activity.install.eventos.size();
             i < size; i++)
        {
            EventoData evento = activity.install.eventos.valueAtIndex(i);
            if (hexa.equals(evento.getCodEvento()))
            {
                eventoExistente = true;
                break;
            }
        }

        // Typing a code that already exists opens that evento instead of adding a duplicate.
        if (eventoExistente)
            activity.log.write("Evento %s digitado pelo usuario, abrindo tela para evento existente", hexa);
        else
        {
            activity.log.write("Evento %s digitado pelo usuario, criando evento e abrindo tela", hexa);
            // ConfigEventoActivity finishes itself when it finds no evento with this code, so the
            // entry is created before the launch.
            activity.install.eventos.criarNovo().setCodEvento(hexa);
        }

        Context context = activity.getApplicationContext();
        Intent intent = new Intent(context, ConfigEventoActivity.class);

        // The installation user and the code are passed under the same keys that
        // ConfigEventoActivity and its base class read.
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        intent.putExtra("ConfigEventoActivity.Evento", hexa);
        activity.startActivity(intent);
    }

    @Override
    public void onHexaKeyboardCancel()
    {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity==null)
            return;
        activity.log.write("Cancelando tela de teclado hexa");
    }
}
