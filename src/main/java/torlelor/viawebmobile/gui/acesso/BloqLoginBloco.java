/*
 * Toggles login blocking for the device of a DispositivoActivity, reading loginBloqueado and
 * swapping the label between block and unblock, with a spinner that runs while an accepted request
 * is still processing.
 */
package torlelor.viawebmobile.gui.acesso;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.SpinIconeBloco;

class BloqLoginBloco extends SpinIconeBloco {
    public static final String ID = "BloqLoginBloco";
    /**
     * Starts unblocked to match the label given to the constructor, so only a blocked device
     * changes it on the first refresh.
     */
    private boolean bloqueado = false;
    private boolean processando = false;

    BloqLoginBloco(DispositivoActivity activity) {
        super(activity, 120, activity.getString(R.string.Bloquear_smartphone));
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
        if(activity.device.loginBloqueado != null && activity.device.loginBloqueado) {
            bloqueado = true;
        } else {
            bloqueado = false;
        }

        if(this.bloqueado != bloqueado) {
            if(bloqueado) {
                nome = activity.getString(R.string.Desbloquear_smartphone);
            } else {
                nome = activity.getString(R.string.Bloquear_smartphone);
            }
            this.bloqueado = bloqueado;
            requireUpdate = true;
        }

        if(processando) {
            // Keeps spinning only while the access manager still reports processing; afterwards it
            // stays false until the next accepted click.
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
        if(activity == null || activity.device == null) {
            return;
        }

        activity.log.write("Bloco BloqLogin clicado, %s device", bloqueado ? "desbloqueando" : "bloqueando");

        // Requests the opposite of the shown state, so an unblocked device gets true, and starts
        // the spinner only when the activity accepts it.
        if(activity.bloquearLogin(!bloqueado, activity.device)) {
            processando = true;
            activity.blocosAdapter.refreshBloco(this);
        }
    }
}
