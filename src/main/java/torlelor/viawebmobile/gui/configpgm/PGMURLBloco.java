/*
 * Edits the camera URL linked to a PGM through the shared BaseCameraURLBloco. It passes false to
 * the base where PGMURLHDBloco passes true. refreshBloco and onClick hand the activity's current
 * pgm to the base versions. salvarUrl writes the chosen camera data and URL into the pgm and then
 * refreshes the blocks and starts a sync.
 */
package torlelor.viawebmobile.gui.configpgm;

import android.view.View;

import torlelor.viawebmobile.config.CFTVData;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.configcftv.BaseCameraURLBloco;

public class PGMURLBloco extends BaseCameraURLBloco {
    public final static String ID = "PGMURLBloco";

    PGMURLBloco(ConfigPGMActivity activity) {
        super(activity, activity.pgm, false);
    }

    @Override
    public boolean refreshBloco() {
        final ConfigPGMActivity activity = (ConfigPGMActivity) weakActivity.get();
        if (activity == null) return false;

        return super.refreshBloco(activity, activity.pgm);
    }

    @Override
    public void onClick(View v) {
        final ConfigPGMActivity activity = (ConfigPGMActivity) weakActivity.get();

        super.onClick(activity, activity.pgm);
    }

    @Override
    protected void salvarUrl(String nomeCftv, String urlCftv, Integer portaCftv, String usuario, String senha, String url) {
        final ConfigPGMActivity activity = (ConfigPGMActivity) weakActivity.get();
        if (activity == null) return;
        activity.log.write("Usuario alterou PgmURL para %s, iniciando sincronizacao", nomeCftv != null ? nomeCftv : "null");

        // Saving on a screen with no pgm creates one first.
        if (activity.pgm == null) activity.pgm = activity.install.pgms.criarNovo();

        // Camera data is touched only when a camera name is given; otherwise only the URL and flag
        // below change.
        if (nomeCftv != null) {
            CFTVData cftv = activity.pgm.getCftv();
            // A pgm without a camera gets a new CFTV entry in the install, linked to it.
            if (cftv == null) {
                cftv = activity.install.cftvs.criarNovo();
                activity.pgm.setCftv(cftv);
            }
            // A URL equal to the stored external address updates the external port, one equal to
            // the internal address updates the internal port, and any other URL replaces the
            // external address and port.
            if (urlCftv != null) {
                if (urlCftv.equals(cftv.getEnderecoExt()))
                    cftv.setPortaExt(portaCftv);
                else if (urlCftv.equals(cftv.getEnderecoInt()))
                    cftv.setPortaInt(portaCftv);
                else {
                    cftv.setEnderecoExt(urlCftv);
                    cftv.setPortaExt(portaCftv);
                }
            }
            cftv.setUsuario(usuario);
            cftv.setSenha(senha);
        }
        activity.pgm.setUrl(url);
        // The funcionou flag is reset on every save, even if the URL did not change.
        activity.pgm.setFuncionou(false);

        // Blocks are refreshed before the sync starts; a null config leaves the change in the pgm
        // and is only logged.
        Config config = activity.memoryStorage.getConfig();
        if (config != null) {
            activity.refreshBlocos(config);
            activity.iniciarSincronizacao(config, false);
        } else
            activity.log.write("Trocou PgmURL, mas ERRO config retornado pelo memoryStorage is null!!");

    }

    @Override
    protected String getID() {
        return ID;
    }

}
