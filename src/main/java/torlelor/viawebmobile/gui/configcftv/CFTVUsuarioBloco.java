/*
 * Shows and edits the camera user of the activity's cftv entry, displaying it as help text or a
 * "no user configured" string. A click opens an AlertaDialog preloaded with the stored user and
 * limited to 64 characters. onAlertaClick treats empty input as no user and ignores unchanged
 * values. Otherwise it creates the entry if needed, stores the value, logs the name in plain text,
 * then refreshes the blocks and starts synchronization with the memory-stored Config.
 */
package torlelor.viawebmobile.gui.configcftv;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class CFTVUsuarioBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback {

    static final String ID = "CFTVUsuarioBloco";
    /**
     * Created on the first click or recovered by tag in the constructor; onAlertaClick reads the
     * typed text from it.
     */
    private AlertaDialog alertaDialog;
    
    CFTVUsuarioBloco(ConfigCFTVActivity config) {
        super(config, 80, config.getString(R.string.Usuario_para_acesso_a_camera));
        refreshBloco();

        // Same tag as in onClick's show call, so a dialog the fragment manager already holds gets
        // this block as its callback again.
        this.alertaDialog = (AlertaDialog) config.getSupportFragmentManager().findFragmentByTag("CFTVUsuarioBloco.usuarioAlerta");
        if (alertaDialog != null) this.alertaDialog.setCallback(this);

    }

    @Override
    public boolean refreshBloco() {
        ConfigCFTVActivity c = (ConfigCFTVActivity) weakActivity.get();
        if (c == null) return false;

        String novoUsuario = null;
        if (c.cftv != null) {
            novoUsuario = c.cftv.getUsuario();
        }
        if (novoUsuario == null) {
            novoUsuario = c.getString(R.string.Nenhum_usuario_configurado);
        }
        // ajuda1 is always overwritten; true comes back only when the displayed text differs, for
        // example when the placeholder is replaced by a saved user name.
        boolean hasChanged = !novoUsuario.equals(ajuda1);
        ajuda1 = novoUsuario;
        return hasChanged;
    }

    @Override
    public void onClick(View v) {
        ConfigCFTVActivity c = (ConfigCFTVActivity) weakActivity.get();
        if (c == null) return;
        c.log.write("Bloco de CFTVUsuario clicado, abrindo dialog para digitar novo usuario");

        if (alertaDialog == null) {
            alertaDialog = new AlertaDialog();
            alertaDialog
                    .setMensagem(c.getString(R.string.Usuario_para_acesso_a_camera))
                    .setBotaoOK(R.string.OK)
                    .setBotaoCancel(R.string.Cancelar);

        }

        String usuarioAnterior = null;

        if (c.cftv != null) {
            usuarioAnterior = c.cftv.getUsuario();
        }

        // The stored user, possibly null, is preloaded, and the 64-character limit is applied on
        // every show.
        alertaDialog
                .setEditTextText(usuarioAnterior)
                .setMaxLength(64)
                .setCallback(this)
                .show(c.getSupportFragmentManager(), "CFTVUsuarioBloco.usuarioAlerta");
    }

    @Override
    public void onAlertaClick(boolean ok) {
        if (!ok) return;
        if (alertaDialog == null) return;
        String novoUsuario = alertaDialog.editTextText;
        if (novoUsuario == null) return;

        ConfigCFTVActivity c = (ConfigCFTVActivity) weakActivity.get();
        if (c == null) return;


        // An empty field is stored as null, so clearing the field matches an unset user in the
        // check below.
        if (novoUsuario.equals("")) novoUsuario = null;

        String usuarioAnterior = null;
        if (c.cftv != null) {
            usuarioAnterior = c.cftv.getUsuario();
        }

        // Returns when nothing changed: both null, or the same name as the stored one.
        if ( (novoUsuario == null && usuarioAnterior == null) ||
                (novoUsuario != null && novoUsuario.equals(usuarioAnterior)) ) return;

        //Chegamos aqui com um novo valor diferente do anterior, nova configuracao
        c.log.write("Usuario alterou CFTVUsuario para %s, iniciando sincronizacao", novoUsuario != null ? novoUsuario : "");
        // The entry is created only after a real change, so cancelling or keeping the old name
        // adds no camera.
        if (c.cftv == null) {
            c.cftv = c.install.cftvs.criarNovo();
        }
        c.cftv.setUsuario(novoUsuario);


        Config config = c.memoryStorage.getConfig();

        // Without a Config the user stays set on cftv, but no refresh or sync happens; the problem
        // is only logged.
        if (config != null) {
            c.refreshBlocos(config);
            c.iniciarSincronizacao(config, false);
        } else {
            c.log.write("Trocou CFTVUsuario, mas ERRO config retornado pelo memoryStorage is null!!");
        }

    }

    @Override
    protected String getID() {
        return ID;
    }
}
