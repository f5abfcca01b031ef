/*
 * Block for the PGM's second activation message, edited through an AlertaDialog whose field is
 * capped at 32 characters. refreshBloco shows the stored message, or the Fechando string when none
 * is set. Pressing OK creates the PGM if needed, stores an empty entry as null to mean the
 * default, refreshes only this block and restarts synchronization with the current Config.
 */
package torlelor.viawebmobile.gui.configpgm;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class PGMMsgAtivacao2Bloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback {
    static final String ID = "PGMMsgAtivacao2Bloco";

    private AlertaDialog alertaDialog;

    PGMMsgAtivacao2Bloco(ConfigPGMActivity activity) {
        super(activity, 85, activity.getString(R.string.Mensagem_de_ativacao_da_PGM_esquerda));
        refreshBloco();
        // Re-attaches this block as the callback of a dialog the fragment manager still holds
        // under the tag used in onClick, such as after the activity is recreated with the dialog
        // open, so that OK still reaches onAlertaClick.
        alertaDialog = (AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag("PGMMsgAtivacao2Bloco.msgAlerta");
        if (alertaDialog!=null) alertaDialog.setCallback(this);
    }



    @Override
    public boolean refreshBloco() {
        ConfigPGMActivity activity = (ConfigPGMActivity)weakActivity.get();
        if (activity==null) return false;
        String novoMsgAtivacao2 = (activity.pgm!=null) ? activity.pgm.getMsgAtivacao2() : null;//Null significa usar a mensagem padrao
        if (novoMsgAtivacao2==null) novoMsgAtivacao2 = activity.getString(R.string.Fechando);
        // ajuda1 is compared before it is overwritten, so the return value says whether the shown
        // text actually changed.
        boolean changed = !novoMsgAtivacao2.equals(ajuda1);
        ajuda1 = novoMsgAtivacao2;
        return changed;
    }

    @Override
    public void onClick(View view) {
        ConfigPGMActivity activity = (ConfigPGMActivity)weakActivity.get();
        if (activity==null) return;
        activity.log.write("Bloco de PGMMsgAtivacao2Bloco clicado, abrindo dialog para digitar nova mensagem de ativacao 2");

        // The dialog is built once and then reused; each click only resets the text field and
        // callback.
        if (alertaDialog==null) {
            alertaDialog = new AlertaDialog();
            alertaDialog.setMensagem(activity.getString(R.string.Mensagem_de_ativacao_da_PGM_esquerda))
                    .setBotaoOK(R.string.OK).setBotaoCancel(R.string.Cancelar).setMaxLength(32);
        }

        // The field is filled with the raw stored value rather than the Fechando default that the
        // block displays.
        alertaDialog.setEditTextText((activity.pgm!=null ? activity.pgm.getMsgAtivacao2() : null))
                .setCallback(this)
                .show(activity.getSupportFragmentManager(), "PGMMsgAtivacao2Bloco.msgAlerta");
    }

    @Override
    public void onAlertaClick(boolean ok) {
        //Se cancelou o dialog ou o texto esta' null, retorna
        if (!ok) return;
        // The dialog keeps the typed text in editTextText; a null there means nothing was
        // captured, so nothing is saved.
        final String novoMensagemAtivacao2 = alertaDialog!=null ? alertaDialog.editTextText : null;
        if (novoMensagemAtivacao2==null) return;
        ConfigPGMActivity activity = (ConfigPGMActivity)weakActivity.get();
        if (activity==null) return;

        activity.log.write("Usuario alterou msg ativacao 2 para %s, iniciando sincronizacao", novoMensagemAtivacao2);
        if (activity.pgm==null) activity.pgm = activity.install.pgms.criarNovo();
        // Empty input is stored as null, which refreshBloco then shows as the Fechando default.
        activity.pgm.setMsgAtivacao2((novoMensagemAtivacao2.equals("") ? null : novoMensagemAtivacao2));

        //Atualiza GUI e inicia sincronizacao novamente
        activity.blocosAdapter.refreshBloco(this);
        // Restarting synchronization needs a Config. Without one, the new message stays only in
        // the PGM object and the failure is logged.
        Config config = activity.memoryStorage.getConfig();
        if (config!=null) {
            activity.iniciarSincronizacao(config, false);
        } else {
            activity.log.write("Trocou msg ativacao 2, mas ERRO config retornado pelo memoryStorage is null!!");
        }
    }

    @Override
    protected String getID() { return ID; }
}
