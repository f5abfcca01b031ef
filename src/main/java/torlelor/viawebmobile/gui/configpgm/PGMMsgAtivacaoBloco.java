/*
 * Block for the PGM's main activation message, whose title and default text both depend on the PGM
 * type. refreshBloco derives both from TipoPGM, and onClick titles the reused 32-character
 * AlertaDialog the same way before prefilling it with the stored message. Pressing OK saves the
 * text, with empty meaning the default, then refreshes this block and restarts synchronization.
 */
package torlelor.viawebmobile.gui.configpgm;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.PGMData;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class PGMMsgAtivacaoBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback {
    static final String ID = "PGMMsgAtivacaoBloco";

    private AlertaDialog alertaDialog;

    PGMMsgAtivacaoBloco(ConfigPGMActivity activity) {
        // The name starts empty because refreshBloco, called next, picks the title from the PGM
        // type.
        super(activity, 80, "");
        refreshBloco();
        // Rebinds this block to a dialog fragment still held under the same tag that onClick uses,
        // so that a dialog left open across recreation still reports back here.
        alertaDialog = (AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag("PGMMsgAtivacaoBloco.msgAlerta");
        if (alertaDialog!=null) alertaDialog.setCallback(this);
    }


    @Override
    public boolean refreshBloco() {
        ConfigPGMActivity activity = (ConfigPGMActivity)weakActivity.get();
        if (activity==null) return false;
        // A missing PGM is treated as NIVEL, which gives the Ligado default and the plain
        // Mensagem_de_ativacao title.
        PGMData.TipoPGM tipoPGM = (activity.pgm!=null) ? activity.pgm.getTipoPGM() : PGMData.TipoPGM.NIVEL;
        String novoMensagemAtivacao = (activity.pgm!=null) ? activity.pgm.getMsgAtivacao() : null;
        if (novoMensagemAtivacao==null) {
            // Default text by type: DUPLA gives Abrindo, PULSO gives Ativado, and any other type
            // gives Ligado.
            novoMensagemAtivacao = activity.getString(tipoPGM==PGMData.TipoPGM.DUPLA ? R.string.Abrindo :
            (tipoPGM==PGMData.TipoPGM.PULSO ? R.string.Ativado : R.string.Ligado));
        }

        // DUPLA takes the Mensagem_de_ativacao_da_PGM_direita title; every other type uses
        // Mensagem_de_ativacao.
        String novoNome = activity.getString(tipoPGM==PGMData.TipoPGM.DUPLA ?
                R.string.Mensagem_de_ativacao_da_PGM_direita : R.string.Mensagem_de_ativacao);
        // The block counts as changed if either the title or the text differs. For example,
        // switching the type from NIVEL to DUPLA with no stored message changes both, from
        // Mensagem_de_ativacao and Ligado to the direita title and Abrindo.
        boolean retorno = !nome.equals(novoNome) || !novoMensagemAtivacao.equals(ajuda1);
        nome = novoNome;
        ajuda1 = novoMensagemAtivacao;
        return retorno;
    }

    @Override
    public void onClick(View view) {
        ConfigPGMActivity activity = (ConfigPGMActivity)weakActivity.get();
        if (activity==null) return;
        activity.log.write("Bloco de PGMMsgAtivacaoBloco clicado, abrindo dialog para digitar nova mensagem de ativacao");
        PGMData.TipoPGM tipoPGM = (activity.pgm!=null) ? activity.pgm.getTipoPGM() : PGMData.TipoPGM.NIVEL;

        if (alertaDialog==null) {
            alertaDialog = new AlertaDialog();
            alertaDialog.setBotaoOK(R.string.OK).setBotaoCancel(R.string.Cancelar).setMaxLength(32);
        }
        // The title is set on every click, not only when the dialog is built, because it follows
        // the current PGM type, which may have changed since.
        alertaDialog.setMensagem(activity.getString(tipoPGM==PGMData.TipoPGM.DUPLA ?
                R.string.Mensagem_de_ativacao_da_PGM_direita : R.string.Mensagem_de_ativacao));

        alertaDialog.setEditTextText((activity.pgm!=null ? activity.pgm.getMsgAtivacao() : null))
                .setCallback(this)
                .show(activity.getSupportFragmentManager(), "PGMMsgAtivacaoBloco.msgAlerta");
    }

    @Override
    public void onAlertaClick(boolean ok) {
        //Se cancelou o dialog ou o texto esta' null, retorna
        if (!ok) return;
        // editTextText holds what the user typed; null means nothing was captured and the save is
        // skipped.
        final String novoMensagemAtivacao = alertaDialog!=null ? alertaDialog.editTextText : null;
        if (novoMensagemAtivacao==null) return;
        ConfigPGMActivity activity = (ConfigPGMActivity)weakActivity.get();
        if (activity==null) return;

        activity.log.write("Usuario alterou msg ativacao para %s, iniciando sincronizacao", novoMensagemAtivacao);
        if (activity.pgm==null) activity.pgm = activity.install.pgms.criarNovo();
        // Empty input is stored as null, so the block falls back to the type's default text.
        activity.pgm.setMsgAtivacao((novoMensagemAtivacao.equals("") ? null : novoMensagemAtivacao));

        //Atualiza GUI e inicia sincronizacao novamente
        activity.blocosAdapter.refreshBloco(this);
        // Restarting synchronization needs a Config. Without one, the change stays only in the PGM
        // object and the failure is logged.
        Config config = activity.memoryStorage.getConfig();
        if (config!=null) {
            activity.iniciarSincronizacao(config, false);
        } else {
            activity.log.write("Trocou msg ativacao, mas ERRO config retornado pelo memoryStorage is null!!");
        }
    }

    @Override
    protected String getID() { return ID; }
}
