package torlelor.viawebmobile.gui.configpgm;

import android.view.MenuItem;
import android.view.View;

import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.configcftv.BaseCameraCanalBloco;

public class PGMCanalBloco extends BaseCameraCanalBloco {

    PGMCanalBloco(ConfigPGMActivity activity) {
        super(activity, activity.pgm);
    }

    @Override
    public boolean refreshBloco() {
        ConfigPGMActivity activity = (ConfigPGMActivity)weakActivity.get();
        if (activity==null) return false;
        return super.refreshBloco(activity, activity.pgm);
    }

    @Override
    public void onClick(View view) {
        ConfigPGMActivity activity = (ConfigPGMActivity)weakActivity.get();
        if (activity==null) return;
        super.onClick(view, activity, activity.pgm);
    }

    @Override
    public void onAlertaClick(boolean ok) {
        //Se cancelou o alerta, apenas retorna
        if (!ok) return;

        //Chama a super para obter o novoCanal
        ConfigPGMActivity activity = (ConfigPGMActivity)weakActivity.get();
        if (activity==null) return;
        Integer novoCanal = super.onAlertaSuccess(activity);

        //Salva o novo canal e reinicia sincronizacao
        salvarCanal(activity, novoCanal);
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        //Chama a super para obter o novoCanal e salva se houve mudanca
        ConfigPGMActivity activity = (ConfigPGMActivity)weakActivity.get();
        if (activity==null) return false;
        Integer novoCanal = super.onMenuItemClick(item, activity.pgm);
        salvarCanal(activity, novoCanal);
        // Always reports the click as handled, even when the channel did not change.
        return true;
    }


    private void salvarCanal(ConfigPGMActivity activity, Integer novoCanal) {
        //Se nao trocou o pgmCanal, retorna
        Integer canalAntigo = activity.pgm!=null ? activity.pgm.getCanal() : null;
        // Returns when both are null or both are equal. A null new channel over an existing one
        // still counts as a change and clears it.
        if ( (novoCanal==null && canalAntigo==null) || ((novoCanal!=null) && novoCanal.equals(canalAntigo)) ) return;

        activity.log.write("Usuario alterou PgmCanal para %s, iniciando sincronizacao", (novoCanal!=null) ? novoCanal.toString() : "null");
        // The pgm is created on the first edit if it does not exist yet.
        if (activity.pgm==null) activity.pgm = activity.install.pgms.criarNovo();
        activity.pgm.setCanal(novoCanal);
        activity.pgm.setFuncionou(false);//tem que fazer refresh ate' conectar com este novoCanal
        // Both flags are reset, so the new channel has to work again before being trusted.
        activity.pgm.setFuncionouHD(false);

        //Atualiza GUI e inicia sincronizacao novamente
        final Config config = activity.memoryStorage.getConfig();
        // Without a config the change stays in memory only: the GUI is not refreshed and sync is
        // not restarted.
        if (config!=null) {
            activity.refreshBlocos(config);
            activity.iniciarSincronizacao(config, false);
        } else {
            activity.log.write("Trocou PgmCanal, mas ERRO config retornado pelo memoryStorage is null!!");
        }
    }
}
