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

/**
 * Block that logs out while keeping the stored config, since no ApagarConfig extra is set.
 */
class LogoutBloco extends IconeNomeBloco implements AlertaDialog.AlertaCallback {

    static final String ID = "LogoutBloco";

    private AlertaDialog alertaDialog;

    LogoutBloco(BaseActivity activity) {
        super(activity, 90,
                activity.getString(R.string.Trocar_usuario));

        icone = R.drawable.ic_bloco_logout;
    }

    @Override public void onClick(View v) {
        BaseActivity activity = weakActivity.get();
        if (activity == null) return;

        activity.log.write("Bloco sair clicado, verificando se instalacoes tem notificacao");

        /*
            Verifica se alguma instalacao tem notificacao (dispositivo nao bloqueado),
            Se nenhuma tiver,
            entao nao vamos perder as notificacoes e podemos fazer logout sem avisar o usuario
         */
        boolean iniciarLogout = true;
        Config config = activity.memoryStorage.getConfig();
        if (config == null)
            iniciarLogout = true;
        else
            for (InstalacaoData instalacao : config.alarmes.values()) {
                // Same rule as BurnBloco: null or NAO means the installation still notifies.
                if (instalacao.dispBloqueado != null &&
                        instalacao.dispBloqueado != BaseInstalacaoData.DispBloqueado.NAO)
                    continue;
                iniciarLogout = false;
                break;
            }

        if (iniciarLogout) {
            activity.log.write("Sem instalacoes com notificacao, iniciando processo de logout");

            /* Efetuar logout */
            iniciarLogout(activity);
            return;
        }

        activity.log.write("Vai perder as notificacoes. Usuario confirma logout?");

        // BurnBloco shows its confirmation under this same "LogoutBloco.sairAlerta" tag.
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

        if (!positivo || activity == null)
            return;

        activity.log.write("Usuario confirma. Iniciando processo de logout");

        /* Efetuar logout */
        iniciarLogout(activity);
    }

    private void iniciarLogout(BaseActivity activity) {
        Intent i = new Intent(activity.getApplicationContext(), InicioActivity.class);
        i.putExtra("InicioActivity.EfetuarLogout", true);

        activity.setResult(Activity.RESULT_OK, i);
        activity.finish();
    }

    @Override public boolean canMove() {
        return false;   /* nao pode ser arrastado */
    }
}
