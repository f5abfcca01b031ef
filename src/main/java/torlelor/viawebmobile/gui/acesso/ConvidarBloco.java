/*
 * Invites a new user to the alarm by email. A click checks for a loaded config and a social login,
 * then shows an input dialog under a fixed tag. The dialog calls back into onAlertaClick, which
 * passes the entered email to the activity and starts a spinner that refreshBloco keeps running
 * until the access manager stops processing.
 */
package torlelor.viawebmobile.gui.acesso;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.SpinIconeBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.service.LoginSocialManager;

class ConvidarBloco extends SpinIconeBloco implements AlertaDialog.AlertaCallback {
    public static final String ID = "ConvidarBloco";
    private boolean processando = false;
    private AlertaDialog alertaDialog;

    ConvidarBloco(BaseAcessosActivity activity) {
        super(activity, 420, activity.getString(R.string.Convidar_novo_usuario));
        refreshBloco();

        // A dialog still registered under its tag when the block is rebuilt is found again and
        // given this block as callback, so its answer still reaches onAlertaClick.
        alertaDialog = (AlertaDialog)activity.getSupportFragmentManager().findFragmentByTag("ConvidarBloco.emailAlerta");
        if(alertaDialog != null) {
            alertaDialog.setCallback(this);
        }
    }

    @Override
    protected String getID() {
        return ID;
    }

    @Override
    public boolean refreshBloco() {
        boolean requireUpdate = false;

        BaseAcessosActivity activity = (BaseAcessosActivity)weakActivity.get();
        if(activity == null) {
            return false;
        }

        if(processando) {
            processando = activity.getGerenciarAcessos().estaProcessando();
        }
        if(this.spinGirando != processando) {
            this.spinGirando = processando;
            requireUpdate = true;
        }

        return requireUpdate;
    }

    @Override
    public void onClick(View view) {
        BaseAcessosActivity activity = (BaseAcessosActivity)weakActivity.get();
        if(activity == null) {
            return;
        }

        // Invites need a loaded config and a social login. The warning uses its own tag, apart from
        // the email dialog.
        if(activity.memoryStorage.getConfig() == null || LoginSocialManager.idSocial == null) {
            activity.log.write("Bloco de Convidar clicado mas ERRO, usuario ainda nao logou!");
            AlertaDialog alerta = new AlertaDialog().setMensagem(R.string.Faca_um_login_para_poder_modificar_os_acessos);
            alerta.show(activity.getSupportFragmentManager(), "ConvidarBloco.loginAlerta");
            return;
        }

        activity.log.write("Bloco Convidar clicado, abrindo dialog para solicitar email do convite");

        // A reused dialog keeps its message and buttons; only the length limit and callback are
        // set again before each show.
        if(alertaDialog == null) {
            alertaDialog = new AlertaDialog();
            alertaDialog.setMensagem(activity.getString(R.string.Email_principal_na_rede_social))
                    .setBotaoOK(R.string.OK)
                    .setBotaoCancel(R.string.Cancelar);
        }
        // The entered email is limited to 45 characters.
        alertaDialog.setMaxLength(45)
                .setCallback(this)
                .show(activity.getSupportFragmentManager(), "ConvidarBloco.emailAlerta");

    }

    @Override
    public void onAlertaClick(boolean sim) {

        // Cancel ends silently, as does the case with no dialog.
        if(!sim || alertaDialog == null) {
            // nao exibir mensagem de cancelamento
            return;
        }

        String email = alertaDialog.editTextText;
        // An empty or absent entry sends nothing.
        if(email == null || email.equals("")) {
            return;
        }

        BaseAcessosActivity activity = (BaseAcessosActivity)weakActivity.get();
        if(activity == null) {
            return;
        }

        activity.log.write("Usuario compartilhou alarme com %s, iniciando alteracao", email);

        // The spinner starts only if the activity accepted the invite.
        if(activity.adicionarConviteAcesso(email)) {
            processando = true;
            activity.blocosAdapter.refreshBloco(this);
        }
    }

    @Override
    public boolean canMove() {
        return false;
    }

}
