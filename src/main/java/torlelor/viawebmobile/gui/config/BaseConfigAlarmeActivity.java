/*
 * Builds the alarm configuration screen as a list of blocks held by blocosAdapter and keeps that
 * list in step with the current install, its permission and its config. Each refreshBlocos pass
 * opens a revision on the adapter and walks the sections in a fixed order. For each block it looks
 * the block up by its ID string, then adds, refreshes or removes it according to the CONFIG_APP
 * permission, before closing the revision and logging the counts. Subclasses add their own
 * sections through refreshAppBlocos, which runs after the shared sections and before the revision
 * is closed. The refresh menu item and the results of the partition selection screens either start
 * a server sync or write the config to disk.
 */
package torlelor.viawebmobile.gui.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.BaseInstallActivity;

/**
 * Abstract, so a concrete screen must supply refreshAppBlocos. The install, log, blocosAdapter and
 * memoryStorage used throughout are inherited rather than declared here.
 */
abstract class BaseConfigAlarmeActivity extends BaseInstallActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.config_alarme_activity;
    }

    /**
     * The refresh menu supplies item_refresh, which onOptionsItemSelected turns into a sync.
     */
    @Override
    protected int getMenuId() {
        return R.menu.menu_refresh;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base onCreate set cancelarActivity, stop here so no title or load log is set for
        // a cancelled screen.
        if (cancelarActivity) return;
        super.setTitle(R.string.Configurar_alarme);
        log.write("Tela de ConfigAlarme %s carregada!", userInstall);
    }

    @Override
    protected void refreshBlocos(Config config) {
        // Without an install there is no permission to read and no data for the blocks, so the
        // list is left exactly as it is.
        if (install == null) return;
        log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());
        // The revision is opened before any lookup, add, refresh or remove and closed only after
        // refreshAppBlocos. This way every change in this pass is counted together by
        // finalizarRevisaoBlocos.
        blocosAdapter.iniciarRevisaoBlocos();
        // Read once so every section in this pass sees the same permission. Without CONFIG_APP,
        // the only blocks this method's own helpers add or keep are the name block, the
        // notification enable and test blocks, and the headers at 0 and 800.
        final boolean podeConfigApp = install.getPermissao(TipoPermissao.CONFIG_APP);
        //popular blocos
        // Bloco 0..99: Modulos gerais
        super.criarHeaderBloco(R.string.Dados_gerais, 0);
        refreshNomeBloco();
        // The criar helpers add a block only when permitted and remove it when permission is gone,
        // but leave an existing permitted block untouched. The refresh helpers also call
        // refreshBloco on a kept block, so its shown values follow the current config.
        criarMostrarDiagBloco(podeConfigApp);
        //Bloco 200..299: Particoes
        if (podeConfigApp) super.criarHeaderBloco(R.string.Particoes, 200);
        criarMostrarArmarBloco(podeConfigApp);
        criarMostrarDesarmarBloco(podeConfigApp);
        refreshSalvarParticoesBloco(podeConfigApp);
        criarCriarQuadroBloco(podeConfigApp);
        criarConfigParticoesBloco(podeConfigApp);
        //Bloco 300..399: CFTVs
        if (podeConfigApp) super.criarHeaderBloco(R.string.Cameras_e_DVRs, 300);
        criarConfigCFTVsBloco(podeConfigApp);
        //Bloco 400..499: Zonas
        if (podeConfigApp) super.criarHeaderBloco(R.string.Zonas, 400);
        criarMostrarZonasBloco(podeConfigApp);
        refreshMinZonasBloco(podeConfigApp);
        criarConfigZonasBloco(podeConfigApp);
        //Bloco 500..599: Automacoes
        if (podeConfigApp) super.criarHeaderBloco(R.string.Automacoes, 500);
        criarConfigPGMsBloco(podeConfigApp);
        //Bloco 600..699: Usuarios
        if (podeConfigApp) super.criarHeaderBloco(R.string.Usuarios, 600);
        refreshMinUsuariosBloco(podeConfigApp);
        criarConfigUsuariosBloco(podeConfigApp);
        // Bloco 800..899: NotificationManager (local)
        super.criarHeaderBloco(R.string.Notificacao_de_eventos, 800);
        refreshNotifHabilitarBloco();
        criarNotifTesteBloco();
        criarConfigChannelsBloco(podeConfigApp);
        //Blocos especificos do app
        refreshAppBlocos(podeConfigApp);
        //Finalizar revisao
        int[] resultadoRefresh = blocosAdapter.finalizarRevisaoBlocos();
        // Element 0 is the number of blocks reviewed, then the counts of new, modified and removed
        // blocks, in that order.
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", resultadoRefresh[0], resultadoRefresh[1], resultadoRefresh[2], resultadoRefresh[3]);
    }

    /**
     * Runs inside the open revision after all shared sections, so any block it adds, refreshes or
     * removes is counted in the same result.
     */
    abstract void refreshAppBlocos(boolean podeConfigApp);

    /**
     * The name block is kept regardless of permission: an existing one is refreshed, and a missing
     * one is created.
     */
    private void refreshNomeBloco() {
        AlarmeNomeBloco bloco = (AlarmeNomeBloco) blocosAdapter.procurarBloco("AlarmeNomeBloco");
        if (bloco != null) {
            blocosAdapter.refreshBloco(bloco);
        } else {
            blocosAdapter.adicionarBloco(new AlarmeNomeBloco(this));
        }
    }

    /**
     * The literal ID string has to equal the block's own ID. Otherwise procurarBloco returns null
     * and a new block is added again on every pass.
     */
    private void criarMostrarDiagBloco(boolean podeConfigApp) {
        MostrarDiagBloco bloco = (MostrarDiagBloco) blocosAdapter.procurarBloco("MostrarDiagBloco");
        if (bloco != null) {
            if (!podeConfigApp) blocosAdapter.removerBloco(bloco);
        } else {
            if (podeConfigApp) blocosAdapter.adicionarBloco(new MostrarDiagBloco(this));
        }
    }

    private void criarMostrarArmarBloco(boolean podeConfigApp) {
        MostrarArmarBloco bloco = (MostrarArmarBloco) blocosAdapter.procurarBloco("MostrarArmarBloco");
        if (bloco != null) {
            if (!podeConfigApp) blocosAdapter.removerBloco(bloco);
        } else {
            if (podeConfigApp) blocosAdapter.adicionarBloco(new MostrarArmarBloco(this));
        }
    }

    private void criarMostrarDesarmarBloco(boolean podeConfigApp) {
        MostrarDesarmarBloco bloco = (MostrarDesarmarBloco) blocosAdapter.procurarBloco("MostrarDesarmarBloco");
        if (bloco != null) {
            if (!podeConfigApp) blocosAdapter.removerBloco(bloco);
        } else {
            if (podeConfigApp) blocosAdapter.adicionarBloco(new MostrarDesarmarBloco(this));
        }
    }

    /**
     * Unlike the criar helpers, a kept block here is refreshed on every pass, so its content
     * tracks the config.
     */
    private void refreshSalvarParticoesBloco(boolean podeConfigApp) {
        SalvarParticoesBloco bloco = (SalvarParticoesBloco) blocosAdapter.procurarBloco("SalvarParticoesBloco");
        if (bloco != null) {
            if (!podeConfigApp) blocosAdapter.removerBloco(bloco);
            else blocosAdapter.refreshBloco(bloco);
        } else {
            if (podeConfigApp) blocosAdapter.adicionarBloco(new SalvarParticoesBloco(this));
        }
    }

    private void criarCriarQuadroBloco(boolean podeConfigApp) {
        CriarQuadroBloco bloco = (CriarQuadroBloco) blocosAdapter.procurarBloco("CriarQuadroBloco");
        if (bloco != null) {
            if (!podeConfigApp) blocosAdapter.removerBloco(bloco);
        } else {
            if (podeConfigApp) blocosAdapter.adicionarBloco(new CriarQuadroBloco(this));
        }
    }

    private void criarConfigParticoesBloco(boolean podeConfigApp) {
        ConfigParticoesBloco bloco = (ConfigParticoesBloco) blocosAdapter.procurarBloco("ConfigParticoesBloco");
        if (bloco != null) {
            if (!podeConfigApp) blocosAdapter.removerBloco(bloco);
        } else {
            if (podeConfigApp) blocosAdapter.adicionarBloco(new ConfigParticoesBloco(this));
        }
    }

    private void criarConfigCFTVsBloco(boolean podeConfigApp) {
        // This lookup, like the ones for PGMs and channels, uses the block's public ID constant,
        // so it matches getID by construction.
        ConfigCFTVsBloco bloco = (ConfigCFTVsBloco) blocosAdapter.procurarBloco(ConfigCFTVsBloco.ID);
        if (bloco != null) {
            if (!podeConfigApp) blocosAdapter.removerBloco(bloco);
        } else {
            if (podeConfigApp) blocosAdapter.adicionarBloco(new ConfigCFTVsBloco(this));
        }
    }

    private void criarMostrarZonasBloco(boolean podeConfigApp) {
        MostrarZonasBloco bloco = (MostrarZonasBloco) blocosAdapter.procurarBloco("MostrarZonasBloco");
        if (bloco != null) {
            if (!podeConfigApp) blocosAdapter.removerBloco(bloco);
        } else {
            if (podeConfigApp) blocosAdapter.adicionarBloco(new MostrarZonasBloco(this));
        }
    }

    private void refreshMinZonasBloco(boolean podeConfigApp) {
        AlarmeMinZonasBloco bloco = (AlarmeMinZonasBloco) blocosAdapter.procurarBloco("AlarmeMinZonasBloco");
        if (bloco != null) {
            if (!podeConfigApp) blocosAdapter.removerBloco(bloco);
            else blocosAdapter.refreshBloco(bloco);
        } else {
            if (podeConfigApp) blocosAdapter.adicionarBloco(new AlarmeMinZonasBloco(this));
        }
    }

    private void criarConfigZonasBloco(boolean podeConfigApp) {
        ConfigZonasBloco bloco = (ConfigZonasBloco) blocosAdapter.procurarBloco("ConfigZonasBloco");
        if (bloco != null) {
            if (!podeConfigApp) blocosAdapter.removerBloco(bloco);
        } else {
            if (podeConfigApp) blocosAdapter.adicionarBloco(new ConfigZonasBloco(this));
        }
    }

    private void criarConfigPGMsBloco(boolean podeConfigApp) {
        ConfigPGMsBloco bloco = (ConfigPGMsBloco) blocosAdapter.procurarBloco(ConfigPGMsBloco.ID);
        if (bloco != null) {
            if (!podeConfigApp) blocosAdapter.removerBloco(bloco);
        } else {
            if (podeConfigApp) blocosAdapter.adicionarBloco(new ConfigPGMsBloco(this));
        }
    }

    private void refreshMinUsuariosBloco(boolean podeConfigApp) {
        AlarmeMinUsuariosBloco bloco = (AlarmeMinUsuariosBloco) blocosAdapter.procurarBloco("AlarmeMinUsuariosBloco");
        if (bloco != null) {
            if (!podeConfigApp) blocosAdapter.removerBloco(bloco);
            else blocosAdapter.refreshBloco(bloco);
        } else {
            if (podeConfigApp) blocosAdapter.adicionarBloco(new AlarmeMinUsuariosBloco(this));
        }
    }

    private void criarConfigUsuariosBloco(boolean podeConfigApp) {
        ConfigUsuariosBloco bloco = (ConfigUsuariosBloco) blocosAdapter.procurarBloco("ConfigUsuariosBloco");
        if (bloco != null) {
            if (!podeConfigApp) blocosAdapter.removerBloco(bloco);
        } else {
            if (podeConfigApp) blocosAdapter.adicionarBloco(new ConfigUsuariosBloco(this));
        }
    }

    /**
     * The notification enable block is always present: it is refreshed when found and added when
     * missing, whatever the permission.
     */
    private void refreshNotifHabilitarBloco() {
        NotifHabilitarBloco bloco = (NotifHabilitarBloco) blocosAdapter.procurarBloco("NotifHabilitarBloco");
        if (bloco != null) {
            blocosAdapter.refreshBloco(bloco);
        } else {
            blocosAdapter.adicionarBloco(new NotifHabilitarBloco(this));
        }
    }

    /**
     * The test block is only ever added. It is not refreshed or removed here, even without
     * CONFIG_APP.
     */
    private void criarNotifTesteBloco() {
        if (blocosAdapter.procurarBloco("NotifTesteBloco") == null) {
            blocosAdapter.adicionarBloco(new NotifTesteBloco(this));
        }
    }

    private void criarConfigChannelsBloco(boolean podeConfigApp) {
        ConfigChannelsBloco bloco = (ConfigChannelsBloco) blocosAdapter.procurarBloco(ConfigChannelsBloco.ID);
        if (bloco != null) {
            if (!podeConfigApp) blocosAdapter.removerBloco(bloco);
        } else {
            if (podeConfigApp) blocosAdapter.adicionarBloco(new ConfigChannelsBloco(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The refresh item consumes the event even when no config is in memory; in that case
        // nothing is synced. It passes true as the second argument, while both syncs after results
        // or commands pass false.
        if (itemId == R.id.item_refresh) {
            Config config = memoryStorage.getConfig();
            if (config != null) super.iniciarSincronizacao(config, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles a confirmed result from the partition selection screen. Any other result code,
        // or a cancelled result, is ignored apart from the base handling.
        if (requestCode == 0x1e37 && resultCode == Activity.RESULT_OK) {
            final Integer particoesAtuais = install.diversos != null ? install.diversos.getParticoesSel() : null;
            // Having no diversos and having no stored selection both count as 0, which is also
            // getIntExtra's default. For example, stored null and returned 0 gives 0 == 0, so
            // nothing is saved. Stored 5 and returned 0 stores null and starts a sync.
            final int sel = particoesAtuais != null ? particoesAtuais : 0;
            final int nova = data.getIntExtra("SelectParticoesActivity.ParticoesSel", 0);
            if (sel != nova) {
                log.write("Tela SelectParticoesActivity retornou particoes %d, salvando", nova);
                // A 0 result is stored as null, so "no selection" has a single representation.
                // obterCriarDiversos creates diversos when it is missing, unlike the null-checked
                // read above.
                install.obterCriarDiversos().setParticoesSel(nova != 0 ? nova : null);
                Config config = memoryStorage.getConfig();
                if (config != null) {
                    //Sincronizar config com o servidor
                    super.iniciarSincronizacao(config, false);
                } else {
                    log.write("Trocou particoes sel, mas ERRO config retornado pelo memoryStorage is null!!");
                }
            }
        } else if (requestCode == 0x1df9 && resultCode == Activity.RESULT_OK) {
            // A second request code creates a new quadro with the chosen partitions. A 0 result
            // means nothing was chosen, and it is ignored.
            int nova = data.getIntExtra("SelectParticoesActivity.ParticoesSel", 0);
            if (nova != 0) {
                log.write("Tela SelectParticoesActivity retornou particoes %d, criando novo quadro", nova);
                install.quadros.criarNovo().setParticoes(nova);
                // The new quadro is only written to disk, with no server sync, unlike a change of
                // the selected partitions.
                Config config = memoryStorage.getConfig();
                if (config != null) {
                    //Salvar no disco
                    config.salvarEmDisco(log, super.getBaseContext());
                } else {
                    log.write("Criou novo quadro, mas ERRO config retornado pelo memoryStorage is null!!");
                }
            }
        }
    }
}
