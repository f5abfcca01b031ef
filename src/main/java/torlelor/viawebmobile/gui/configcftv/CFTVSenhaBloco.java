/*
 * Shows and edits the password of the activity's cftv entry, displaying it as help text or a "no
 * password configured" string. A click opens an AlertaDialog preloaded with the stored password
 * and limited to 64 characters. onAlertaClick treats empty input as no password and ignores
 * unchanged values. Otherwise it creates the entry if needed, stores the value, writes only a mask
 * to the log, then refreshes the blocks and starts synchronization with the memory-stored Config.
 */
package torlelor.viawebmobile.gui.configcftv;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class CFTVSenhaBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback {

    static final String ID = "CFTVSenhaBloco";
    /**
     * Created on the first click or recovered by tag in the constructor; onAlertaClick reads the
     * typed text from it.
     */
    private AlertaDialog alertaDialog;

    CFTVSenhaBloco(ConfigCFTVActivity config) {
        super(config, 90, config.getString(R.string.Senha_para_acesso_a_camera));
        refreshBloco();
        // Same tag as in onClick's show call, so a dialog the fragment manager already holds gets
        // this block as its callback again.
        this.alertaDialog = (AlertaDialog) config.getSupportFragmentManager().findFragmentByTag("CFTVSenhaBloco.senhaAlerta");
        if (alertaDialog != null) alertaDialog.setCallback(this);

    }

    @Override
    public boolean refreshBloco() {
        ConfigCFTVActivity c = (ConfigCFTVActivity) weakActivity.get();
        if (c == null) return false;

        String novaSenha = null;
        if (c.cftv != null) {
            novaSenha = c.cftv.getSenha();
        }
        if (novaSenha == null) {
            novaSenha = c.getString(R.string.Nenhuma_senha_configurada);
        }
        // ajuda1 is always overwritten; true comes back only when the text differs, for example
        // when the placeholder is replaced by a newly saved password.
        boolean hasChanged = !novaSenha.equals(ajuda1);
        ajuda1 = novaSenha;
        return hasChanged;
    }

    @Override
    public void onClick(View v) {
        ConfigCFTVActivity c = (ConfigCFTVActivity) weakActivity.get();
        if (c == null) return;
        c.log.write("Bloco de CFTVSenha clicado, abrindo dialog para digitar nova senha");

        if (alertaDialog == null) {
            alertaDialog = new AlertaDialog();
            alertaDialog
                    .setMensagem(c.getString(R.string.Senha_para_acesso_a_camera))
                    .setBotaoOK(R.string.OK)
                    .setBotaoCancel(R.string.Cancelar);

        }

        String senhaAnterior = null;

        if (c.cftv != null) {
            senhaAnterior = c.cftv.getSenha();
        }

        // The stored password, possibly null, is preloaded, and the 64-character limit is applied
        // on every show.
        alertaDialog
                .setEditTextText(senhaAnterior)
                .setMaxLength(64)
                .setCallback(this)
                .show(c.getSupportFragmentManager(), "CFTVSenhaBloco.senhaAlerta");
    }

    @Override
    public void onAlertaClick(boolean ok) {
        if (!ok) return;
        if (alertaDialog == null) return;
        String novaSenha = alertaDialog.editTextText;
        if (novaSenha == null) return;

        ConfigCFTVActivity c = (ConfigCFTVActivity) weakActivity.get();
        if (c == null) return;


        // An empty field is stored as null, so clearing the field matches an unset password in the
        // check below.
        if (novaSenha.equals("")) novaSenha = null;

        String senhaAnterior = null;
        if (c.cftv != null) {
            senhaAnterior = c.cftv.getSenha();
        }

        // Returns when nothing changed: both null, or the same text as the stored password.
        if ( (novaSenha == null && senhaAnterior == null) ||
                (novaSenha != null && novaSenha.equals(senhaAnterior)) ) return;

        //Chegamos aqui com um novo valor diferente do anterior, nova configuracao
        //A senha nao vai para o log, apenas uma mascara
        c.log.write("Usuario alterou CFTVSenha para %s, iniciando sincronizacao", novaSenha != null ? "****" : "");
        // The entry is created only after a real change, so cancelling or keeping the old value
        // adds no camera.
        if (c.cftv == null) {
            c.cftv = c.install.cftvs.criarNovo();
        }
        c.cftv.setSenha(novaSenha);


        Config config = c.memoryStorage.getConfig();

        // Without a Config the password stays set on cftv, but no refresh or sync happens; the
        // problem is only logged.
        if (config != null) {
            c.refreshBlocos(config);
            c.iniciarSincronizacao(config, false);
        } else {
            c.log.write("Trocou CFTVSenha, mas ERRO config retornado pelo memoryStorage is null!!");
        }
    }

    @Override
    protected String getID() {
        return ID;
    }
}
