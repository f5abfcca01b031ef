/*
 * Concrete alarm configuration screen that adds its app-specific sections to the block list built
 * by the base class and reacts to command-control progress. The Direct address and port blocks are
 * handled only when the install has Direct. The panic section always runs, with each of its blocks
 * gated by CONFIG_APP and refreshed when kept. Progress messages are mirrored into the panic
 * enable block, and the end of a command starts a config sync before the base handling runs.
 */
package torlelor.viawebmobile.gui.config;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;

public class ConfigAlarmeActivity extends BaseConfigAlarmeActivity {

    @Override
    void refreshAppBlocos(boolean podeConfigApp) {
        // When the install lacks Direct, the address and port helpers are not called, so this pass
        // neither adds nor removes those blocks.
        if (install.temDirect()) {
            //Bloco 100..199: AppViaweb (Direct)
            if (podeConfigApp) super.criarHeaderBloco(R.string.Acesso_Viaweb_Direct, 100);
            refreshEnderecoBloco(podeConfigApp);
            refreshPortaBloco(podeConfigApp);
        }
        //Bloco 700..799: Panico
        if (podeConfigApp) super.criarHeaderBloco(R.string.Botao_de_panico, 700);
        refreshPanicoBloco(podeConfigApp);
        refreshConfigPanicoBloco(podeConfigApp);
        refreshConfigEventosBloco(podeConfigApp);
    }

    /**
     * The address, port and panic blocks all use the refresh variant: a kept block re-reads its
     * values on every pass, and loss of permission removes it.
     */
    private void refreshEnderecoBloco(boolean podeConfigApp) {
        AlarmeEnderecoBloco bloco = (AlarmeEnderecoBloco) blocosAdapter.procurarBloco("AlarmeEnderecoBloco");
        if (bloco != null) {
            if (!podeConfigApp) blocosAdapter.removerBloco(bloco);
            else blocosAdapter.refreshBloco(bloco);
        } else {
            if (podeConfigApp) blocosAdapter.adicionarBloco(new AlarmeEnderecoBloco(this));
        }
    }

    private void refreshPortaBloco(boolean podeConfigApp) {
        AlarmePortaBloco bloco = (AlarmePortaBloco) blocosAdapter.procurarBloco("AlarmePortaBloco");
        if (bloco != null) {
            if (!podeConfigApp) blocosAdapter.removerBloco(bloco);
            else blocosAdapter.refreshBloco(bloco);
        } else {
            if (podeConfigApp) blocosAdapter.adicionarBloco(new AlarmePortaBloco(this));
        }
    }

    private void refreshPanicoBloco(boolean podeConfigApp) {
        PanicoHabilitarBloco bloco = (PanicoHabilitarBloco) blocosAdapter.procurarBloco("PanicoHabilitarBloco");
        if (bloco != null) {
            if (!podeConfigApp) blocosAdapter.removerBloco(bloco);
            else blocosAdapter.refreshBloco(bloco);
        } else {
            if (podeConfigApp) blocosAdapter.adicionarBloco(new PanicoHabilitarBloco(this));
        }
    }

    private void refreshConfigPanicoBloco(boolean podeConfigApp) {
        ConfigPanicoBloco bloco = (ConfigPanicoBloco) blocosAdapter.procurarBloco(ConfigPanicoBloco.ID);
        if (bloco != null) {
            if (!podeConfigApp) blocosAdapter.removerBloco(bloco);
            else blocosAdapter.refreshBloco(bloco);
        } else {
            if (podeConfigApp) blocosAdapter.adicionarBloco(new ConfigPanicoBloco(this));
        }
    }

    private void refreshConfigEventosBloco(boolean podeConfigApp) {
        ConfigEventosBloco bloco = (ConfigEventosBloco) blocosAdapter.procurarBloco(ConfigEventosBloco.ID);
        if (bloco != null) {
            if (!podeConfigApp) blocosAdapter.removerBloco(bloco);
            else blocosAdapter.refreshBloco(bloco);
        } else {
            if (podeConfigApp) blocosAdapter.adicionarBloco(new ConfigEventosBloco(this));
        }
    }

    @Override
    public void onCommandControlAguarde(String titulo, String mensagem, int segundos) {
        //Mostrar status no bloco de panico
        PanicoHabilitarBloco blocoPanico = (PanicoHabilitarBloco) blocosAdapter.procurarBloco("PanicoHabilitarBloco");
        // The panic block is absent when CONFIG_APP was not granted, so the status is shown only
        // when the block exists. The base handling runs either way.
        if (blocoPanico != null) {
            // Seconds are appended only when above 1. For example, message "Wait" with 5 shows
            // "Wait 5", while 1 or 0 shows just "Wait".
            blocoPanico.refreshAguarde(segundos > 1 ? mensagem + " " + segundos : mensagem);
        }
        super.onCommandControlAguarde(titulo, mensagem, segundos);
    }

    @Override
    public void onCommandControlFinish() {
        // The sync runs before the base finish handling and is skipped when no config is in
        // memory.
        Config config = memoryStorage.getConfig();
        if (config != null) super.iniciarSincronizacao(config, false);
        super.onCommandControlFinish();
    }
}
