package torlelor.viawebmobile.gui.configpgm;

import android.view.MenuItem;

import torlelor.viawebmobile.config.CFTVData;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.configcftv.BaseCameraCFTVBloco;

/**
 * CFTV chooser for the PGM being edited. activity.pgm can be null on a new-PGM screen.
 */
public class PGMCFTVBloco extends BaseCameraCFTVBloco
{
    PGMCFTVBloco(ConfigPGMActivity activity)
    {
        super(activity, activity.pgm);
    }


    @Override
    public boolean refreshBloco()
    {
        ConfigPGMActivity activity = (ConfigPGMActivity)this.weakActivity.get();
        if (activity == null) return false;

        return super.refreshBloco(activity, activity.pgm);
    }


    // --------------------------------------------------------------------------------------------
    // ChangeCFTV


    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        ConfigPGMActivity activity = (ConfigPGMActivity)this.weakActivity.get();
        if (activity == null) return false;

        // Obtem o CFTV selecionado pelo usuario, trocar e atualizar os blocos
        CFTVData newCftv = super.onMenuItemClick(menuItem, activity, activity.pgm);

        // Obtem o CFTV atual selecionado para esta PGM
        CFTVData idCftv = null;
        if (activity.pgm != null) idCftv = activity.pgm.getCftv();

        // Nao teve alteracao, pode saltar fora tranquilamente
        if ((newCftv == null && idCftv == null) || (newCftv != null && idCftv != null && newCftv.idCFTV == idCftv.idCFTV))
            return true;

        activity.log.write("Usuario alterou PgmCFTV para %s, iniciando sincronizacao", newCftv != null ? newCftv.getNomeDescritivo(activity) : "null");

        // Cria um novo PGM se estiver NULL
        if (activity.pgm == null) activity.pgm = activity.install.pgms.criarNovo();
        activity.pgm.setCftv(newCftv);
        // Both test results are cleared, because they belonged to the previous camera.
        activity.pgm.setFuncionou(false);
        activity.pgm.setFuncionouHD(false);

        // Obtem o config e se teve alterado os valores, reexibe as views mandando sincronizar as alteracoes
        Config config = activity.memoryStorage.getConfig();
        if (config != null)
        {
            // Blocks are refreshed before the sync starts, so the new camera shows at once.
            activity.refreshBlocos(config);
            activity.iniciarSincronizacao(config, false);
        }
        else activity.log.write("Trocou PgmCFTV, mas ERRO config retornado pelo memoryStorage is null!!");

        return true;
    }
}
