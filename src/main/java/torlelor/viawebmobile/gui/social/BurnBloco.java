/*
 * Block that logs the user out and asks for the saved config to be wiped. A tap first scans the
 * installations in the in-memory config. If at least one has dispBloqueado null or NAO, a
 * confirmation dialog opens, and its positive answer arrives through onAlertaClick. Otherwise the
 * tap goes straight to iniciarLogout, which finishes the hosting activity with an OK result
 * addressed to InicioActivity. The block cannot be moved or deleted.
 */
package torlelor.viawebmobile.gui.social;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.BaseInstalacaoData;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;
import torlelor.viawebmobile.gui.inicio.InicioActivity;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class BurnBloco extends IconeNomeBloco implements AlertaDialog.AlertaCallback {

    static final String ID = "BurnBloco";

    private AlertaDialog alertaDialog;

    BurnBloco(BaseActivity activity) {
        super(activity, 80, activity.getString(R.string.Apagar_dados_e_trocar_usuario));

        icone = R.drawable.ic_bloco_burn;
    }

    @Override public void onClick(View v) {
        // The activity is held weakly; if it is already gone, the tap is ignored.
        BaseActivity activity = weakActivity.get();
        if (activity == null) return;

        activity.log.write("Bloco burn clicado, verificando se instalacoes tem notificacao");

        /*
            Verifica se alguma instalacao tem notificacao (dispositivo nao bloqueado),
            Se nenhuma tiver,
            entao nao vamos perder as notificacoes e podemos fazer logout sem avisar o usuario
            */
        boolean iniciarLogout;
        Config config = activity.memoryStorage.getConfig();
        if (config != null) {
            iniciarLogout = true;
            // An installation counts as still notifying when dispBloqueado is null or NAO. The
            // first such installation clears the flag and stops the loop. An empty alarm map
            // leaves the flag true, so logout starts without asking.
            for (InstalacaoData instalacao : config.alarmes.values()) {
                if (instalacao.dispBloqueado != null &&
                        instalacao.dispBloqueado != BaseInstalacaoData.DispBloqueado.NAO)
                    continue;
                iniciarLogout = false;
                break;
            }
        }
        else
            iniciarLogout = true;

        if (iniciarLogout) {
            activity.log.write("Sem instalacoes com notificacao, iniciando processo de logout");

            /* Efetuar logout */
            iniciarLogout(activity);
            return;
        }

        activity.log.write("Vai perder as notificacoes. Usuario confirma logout?");

        // Kept in a field and wired with setCallback(this), so the user's choice comes back to
        // onAlertaClick.
        alertaDialog = new AlertaDialog();
        alertaDialog
                .setMensagem(activity.getString(R.string.Ao_sair_do_app_voce_nao_recebera_mais_notificacoes_confirma))
                .setBotaoOK(R.string.Trocar_usuario)
                .setBotaoCancel(R.string.Cancelar)
                .setCallback(this)
                .show(activity.getSupportFragmentManager(), "LogoutBloco.sairAlerta");
    }

    @Override
    protected String getID() {
        return ID;
    }

    @Override public void onAlertaClick(boolean positivo) {
        BaseActivity activity = weakActivity.get();

        // Cancel, or an activity that no longer exists, drops the request.
        if (!positivo || activity == null)
            return;

        activity.log.write("Usuario confirma. Iniciando processo de logout");

        /* Efetuar logout */
        iniciarLogout(activity);
    }

    /**
     * Both EfetuarLogout and ApagarConfig are true here, unlike LogoutBloco, which sends only
     * EfetuarLogout. The result goes to whichever activity started this one for a result.
     */
    private void iniciarLogout(BaseActivity activity) {
        Intent i = new Intent(activity.getApplicationContext(), InicioActivity.class);
        i.putExtra("InicioActivity.EfetuarLogout", true);

        i.putExtra("InicioActivity.ApagarConfig", true);

        activity.setResult(Activity.RESULT_OK, i);
        activity.finish();
    }

    @Override public boolean canMove() {
        return false;   /* nao pode ser arrastado */
    }

    @Override public boolean canDelete() {
        return false;
    }
    /**
     * Reports the delete as accepted without changing any state.
     */
    @Override public boolean onDelete() {
        return true;
    }
}
