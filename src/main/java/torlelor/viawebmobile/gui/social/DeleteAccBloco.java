/*
 * Block that deletes the user account. Every tap opens a titled warning dialog; there is no
 * installation check as in the logout blocks. Confirming it finishes the hosting activity with an
 * OK result addressed to InicioActivity.
 */
package torlelor.viawebmobile.gui.social;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;
import torlelor.viawebmobile.gui.inicio.InicioActivity;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class DeleteAccBloco extends IconeNomeBloco implements AlertaDialog.AlertaCallback {

    static final String ID = "DeleteAccBloco";

    private AlertaDialog alertaDialog;

    DeleteAccBloco(BaseActivity activity) {
        super(activity, 78, activity.getString(R.string.Excluir_conta_de_usuario));

        icone = R.drawable.ic_bloco_delacc;
    }

    @Override public void onClick(View v) {
        BaseActivity activity = weakActivity.get();
        if (activity == null) return;

        // The warning is shown on every tap, whatever the installations' state.
        activity.log.write("Bloco delete account clicado, avisa dos perigos");

        alertaDialog = new AlertaDialog();
        alertaDialog
                .setTitulo(activity.getString(R.string.Deseja_realmente_apagar_sua_conta_de_usuario))
                .setMensagem(activity.getString(R.string.delete_user_warning))
                .setBotaoOK(R.string.Excluir)
                .setBotaoCancel(R.string.Cancelar)
                .setCallback(this)
                .show(activity.getSupportFragmentManager(), "LogoutBloco.delAlerta");
    }

    @Override
    protected String getID() {
        return ID;
    }

    @Override public void onAlertaClick(boolean positivo) {
        BaseActivity activity = weakActivity.get();

        // Only a positive answer with the activity still alive continues.
        if (!positivo || activity == null)
            return;

        activity.log.write("Usuario confirma. Iniciando processo de exclusão de conta");

        /* Excluir conta e apagar dados */
        iniciarLogout(activity);
    }

    /**
     * Sets deleteAccount and ApagarConfig to true and EfetuarLogout explicitly to false. This is
     * what tells this result apart from the logout blocks, which send EfetuarLogout true and no
     * deleteAccount extra.
     */
    private void iniciarLogout(BaseActivity activity) {
        Intent i = new Intent(activity.getApplicationContext(), InicioActivity.class);
        i.putExtra("InicioActivity.deleteAccount", true);
        i.putExtra("InicioActivity.EfetuarLogout", false);
        i.putExtra("InicioActivity.ApagarConfig", true);

        activity.setResult(Activity.RESULT_OK, i);
        activity.finish();
    }

    @Override public boolean canMove() {
        return false;   /* nao pode ser arrastado */
    }

    /**
     * Accepts the delete without touching any state.
     */
    @Override public boolean onDelete() {
        return true;
    }
}
