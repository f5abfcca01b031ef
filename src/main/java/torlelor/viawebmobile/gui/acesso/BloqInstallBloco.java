/*
 * Toggles whether the current alarm is blocked on the device shown by a DispositivoActivity.
 * refreshBloco derives the blocked state from the device, swaps the label between block and
 * unblock, and runs a spinner while a request is processing. A click checks for a loaded config
 * and a social login, then asks the activity to apply the opposite of the shown state.
 */
package torlelor.viawebmobile.gui.acesso;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.SpinIconeBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.service.LoginSocialManager;

class BloqInstallBloco extends SpinIconeBloco {

    public static final String ID = "BloqInstallBloco";
    /**
     * Starts unblocked to match the label passed to the constructor, so the first refresh only
     * rewrites the label for a blocked device.
     */
    private boolean bloqueado = false;
    private boolean processando = false;

    BloqInstallBloco(DispositivoActivity activity) {
        super(activity, 110, activity.getString(R.string.Bloquear_alarme_no_smartphone));
        refreshBloco();
    }

    @Override
    public boolean refreshBloco() {
        boolean requireUpdate = false;

        DispositivoActivity activity = (DispositivoActivity)weakActivity.get();
        if(activity == null || activity.device == null) {
            return false;
        }

        boolean bloqueado;
        // A null flag counts as unblocked.
        if(activity.device.instBloqueado != null && activity.device.instBloqueado) {
            bloqueado = true;
        } else {
            bloqueado = false;
        }

        if(this.bloqueado != bloqueado) {
            if(bloqueado) {
                nome = activity.getString(R.string.Desbloquear_alarme_no_smartphone);
            } else {
                nome = activity.getString(R.string.Bloquear_alarme_no_smartphone);
            }
            this.bloqueado = bloqueado;
            requireUpdate = true;
        }

        if(processando) {
            // Once processing ends this stays false until a later accepted click sets it again.
            processando = activity.getGerenciarAcessos().estaProcessando();
        }
        if(this.spinGirando != processando) {
            this.spinGirando = processando;
            requireUpdate = true;
        }

        return requireUpdate;
    }

    @Override
    protected String getID() {
        return ID;
    }


    @Override
    public void onClick(View view) {

        DispositivoActivity activity = (DispositivoActivity)weakActivity.get();
        if(activity == null || activity.device == null || activity.install == null) {
            return;
        }

        // Changing access needs a loaded config and a social login; without them only a warning is
        // shown.
        if(activity.memoryStorage.getConfig() == null || LoginSocialManager.idSocial == null) {
            activity.log.write("Bloco de BloqInstall clicado mas ERRO, usuario ainda nao logou!");
            AlertaDialog alerta = new AlertaDialog().setMensagem(R.string.Faca_um_login_para_poder_modificar_os_acessos);
            alerta.show(activity.getSupportFragmentManager(), "BloqInstallBloco.emailAlerta");
            return;
        }

        activity.log.write("Bloco BloqInstall clicado, %s %s no device", bloqueado ? "desbloqueando" : "bloqueando", activity.install.user);

        // Sends the inverse of the shown state, so a blocked device gets false; the spinner starts
        // only if the activity accepted the request.
        if(activity.bloquearAcessoDevice(!bloqueado, activity.idUser, activity.device)) {
            processando = true;
            activity.blocosAdapter.refreshBloco(this);
        }
    }
}
