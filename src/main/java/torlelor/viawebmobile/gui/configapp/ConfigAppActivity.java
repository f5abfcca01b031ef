/*
 * Settings screen of the app: once the config has been loaded, it builds its list of blocks, which
 * here is only the RTSP-over-TCP block.
 */
package torlelor.viawebmobile.gui.configapp;

import android.os.Bundle;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.BaseAppActivity;

public class ConfigAppActivity extends BaseAppActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setTitle(R.string.Configuracoes);

        log.write("Tela de configuracoes carregada!");
    }

    @Override
    protected void onLoadedConfig(Config config) {
        super.onLoadedConfig(config);

        log.write("Cria os blocos da tela de configuracoes");
        refreshBlocos();
    }

    /**
     * Block creation must happen between iniciarRevisaoBlocos and finalizarRevisaoBlocos; the
     * returned array holds the total, new, modified and removed counts, in the order the log line
     * prints them.
     */
    void refreshBlocos() {
        blocosAdapter.iniciarRevisaoBlocos();

        criarRtspTcpBloco();

        int[] resultado = blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", resultado[0],
                resultado[1], resultado[2], resultado[3]);
    }

    private void criarRtspTcpBloco() {
        // Adds the block only if absent, so repeated refreshes do not duplicate it.
        if (blocosAdapter.procurarBloco(RtspTcpBloco.ID) == null) {
            blocosAdapter.adicionarBloco(new RtspTcpBloco(this));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.configs_app_activity;
    }
}
