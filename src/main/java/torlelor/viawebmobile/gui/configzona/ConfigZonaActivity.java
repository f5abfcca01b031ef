/*
 * Shows the editing screen for one zone, whose number comes from the launching intent, and keeps
 * its list of blocks in step with that zone's entry in install.zonas. refreshBlocos is a revision
 * pass on the shared blocosAdapter: it opens the revision, refreshes or creates each block in a
 * fixed sequence, then closes it and logs the counts. Edits made here, or returned by the icon and
 * CFTV picker screens, are written into install.zonas and then sent by starting a sync with the
 * config held in memoryStorage. When a finished sync reports that it created child work, the
 * blocks are revised again.
 */
package torlelor.viawebmobile.gui.configzona;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.CFTVData;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.ZonaData;
import torlelor.viawebmobile.gui.BaseInstallActivity;

public class ConfigZonaActivity extends BaseInstallActivity {
    /**
     * Zone number this screen edits; every block created here receives the same number.
     */
    private int numZona;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The zone number is set before super.onCreate, so anything the base setup calls on this
        // screen already sees it. A missing intent or a missing extra leaves zone 1.
        Intent intent = super.getIntent();
        numZona = 1;
        if (intent != null) {
            numZona = intent.getIntExtra("ConfigZonaActivity.Zona", 1);
        }
        super.onCreate(savedInstanceState);
        // When the base setup flags the activity as cancelled, the title and log line are skipped.
        if (cancelarActivity) return;

        // The zone number fills the string's placeholder, so zone 3 gets the edit title formatted
        // with 3.
        super.setTitle(super.getString(R.string.Editar_zona_X, numZona));
        log.write("Tela de ConfigZona-%d %s carregada!", numZona, userInstall);
    }

    @Override
    public void refreshBlocos(Config config){
        // The config argument is not read here; each block reads its values from install.zonas
        // itself.
        log.write("Iniciando revisao dos %d blocos da tela",
                blocosAdapter.getItemCount());
        // iniciarRevisaoBlocos must come before any block is refreshed or added, and
        // finalizarRevisaoBlocos must come after the last one, because the counts are gathered
        // between the two calls.
        blocosAdapter.iniciarRevisaoBlocos();
        //NomeZona
        refreshNomeBloco();
        refreshOcultarBloco();
        refreshInibirBloco();
        refreshAtalhoBloco();
        refreshIconeBloco();
        //Camera da zona
        super.criarHeaderBloco(R.string.Imagem_de_camera, 100);
        refreshCFTVBloco();
        refreshCanalBloco();
        refreshUrlBloco();
        refreshUrlHDBloco();
        refreshCameraBloco();

        // The four counts come back in this order: blocks revised, new, modified and removed,
        // which is the order the log line prints them.
        int[] contagem = blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)",
                contagem[0], contagem[1], contagem[2], contagem[3]);
    }

    //NomeZona-----------------------------------------------------------------
    private void refreshNomeBloco() {
        // Every refresh helper below uses the same pattern. procurarBloco looks the block up by
        // its ID, and an existing block is refreshed in place. Null means this is the first pass,
        // so a block is built for numZona and added. The cast assumes the ID belongs only to a
        // block of this type.
        ZonaNomeBloco zonaNomeBloco = (ZonaNomeBloco)blocosAdapter
                .procurarBloco("ZonaNomeBloco");
        if (zonaNomeBloco != null) {
            blocosAdapter.refreshBloco(zonaNomeBloco);
        } else {
            zonaNomeBloco = new ZonaNomeBloco(this, numZona);
            blocosAdapter.adicionarBloco(zonaNomeBloco);
        }
    }

    //ZonaOcultaBloco-----------------------------------------------------------
    private void refreshOcultarBloco() {
        ZonaOcultaBloco zonaOcultaBloco = (ZonaOcultaBloco)blocosAdapter
                .procurarBloco("ZonaOcultaBloco");
        if (zonaOcultaBloco != null) {
            blocosAdapter.refreshBloco(zonaOcultaBloco);
        } else {
            zonaOcultaBloco = new ZonaOcultaBloco(this, numZona);
            blocosAdapter.adicionarBloco(zonaOcultaBloco);
        }
    }

    //ZonaInibirBloco-----------------------------------------------------------
    private void refreshInibirBloco() {
        ZonaInibirBloco zonaInibirBloco = (ZonaInibirBloco)blocosAdapter
                .procurarBloco("ZonaInibirBloco");
        if (zonaInibirBloco != null) {
            blocosAdapter.refreshBloco(zonaInibirBloco);
        } else {
            zonaInibirBloco = new ZonaInibirBloco(this, numZona);
            blocosAdapter.adicionarBloco(zonaInibirBloco);
        }
    }

    //ZonaAtalhoBloco-----------------------------------------------------------
    private void refreshAtalhoBloco() {
        ZonaAtalhoBloco zonaAtalhoBloco = (ZonaAtalhoBloco)blocosAdapter
                .procurarBloco(ZonaAtalhoBloco.ID);
        if (zonaAtalhoBloco != null) {
            blocosAdapter.refreshBloco(zonaAtalhoBloco);
        } else {
            zonaAtalhoBloco = new ZonaAtalhoBloco(this, numZona);
            blocosAdapter.adicionarBloco(zonaAtalhoBloco);
        }
    }

    //ZonaIconeBloco------------------------------------------------------------
    private void refreshIconeBloco() {
        ZonaIconeBloco zonaIconeBloco = (ZonaIconeBloco)blocosAdapter
                .procurarBloco("ZonaIconeBloco");
        if (zonaIconeBloco != null) {
            blocosAdapter.refreshBloco(zonaIconeBloco);
        } else {
            zonaIconeBloco = new ZonaIconeBloco(this, numZona);
            blocosAdapter.adicionarBloco(zonaIconeBloco);
        }
    }

    //ZonaCFTVBloco-----------------------------------------------------------
    private void refreshCFTVBloco() {
        // The lookup key here is "CameraCFTVBloco". It has to equal the ID this block type
        // reports; if the two differ, procurarBloco returns null on every pass and another block
        // is added each time.
        ZonaCFTVBloco zonaCFTVBloco = (ZonaCFTVBloco) blocosAdapter
                .procurarBloco("CameraCFTVBloco");
        if (zonaCFTVBloco != null) {
            blocosAdapter.refreshBloco(zonaCFTVBloco);
        } else {
            zonaCFTVBloco = new ZonaCFTVBloco(this, numZona);
            blocosAdapter.adicionarBloco(zonaCFTVBloco);
        }
    }

    //ZonaCanalBloco-----------------------------------------------------------
    private void refreshCanalBloco() {
        // As with the CFTV block, "CameraCFTVBloco"'s counterpart here is "CameraCanalBloco", and
        // it must match the ID the channel block reports for it to be found again.
        ZonaCanalBloco zonaCanalBloco = (ZonaCanalBloco) blocosAdapter
                .procurarBloco("CameraCanalBloco");
        if (zonaCanalBloco != null) {
            blocosAdapter.refreshBloco(zonaCanalBloco);
        } else {
            zonaCanalBloco = new ZonaCanalBloco(this, numZona);
            blocosAdapter.adicionarBloco(zonaCanalBloco);
        }
    }

    //ZonaURLBloco-----------------------------------------------------------
    private void refreshUrlBloco() {
        ZonaURLBloco zonaURLBloco = (ZonaURLBloco) blocosAdapter
                .procurarBloco("ZonaURLBloco");
        if (zonaURLBloco != null) {
            blocosAdapter.refreshBloco(zonaURLBloco);
        } else {
            zonaURLBloco = new ZonaURLBloco(this, numZona);
            blocosAdapter.adicionarBloco(zonaURLBloco);
        }
    }

    //ZonaURLHDBloco-----------------------------------------------------------
    private void refreshUrlHDBloco() {
        ZonaURLHDBloco zonaURLHDBloco = (ZonaURLHDBloco) blocosAdapter
                .procurarBloco("ZonaURLHDBloco");
        if (zonaURLHDBloco != null) {
            blocosAdapter.refreshBloco(zonaURLHDBloco);
        } else {
            zonaURLHDBloco = new ZonaURLHDBloco(this, numZona);
            blocosAdapter.adicionarBloco(zonaURLHDBloco);
        }
    }

    //CameraTesteBloco---------------------------------------------------
    private void refreshCameraBloco() {
        // The camera test block is looked up through its own ID constant, which is also what it
        // returns from getID.
        ZonaCamTesteBloco zonaCamTesteBloco = (ZonaCamTesteBloco) blocosAdapter
                .procurarBloco(ZonaCamTesteBloco.ID);
        if (zonaCamTesteBloco != null) {
            blocosAdapter.refreshBloco(zonaCamTesteBloco);
        } else {
            zonaCamTesteBloco = new ZonaCamTesteBloco(this, numZona);
            blocosAdapter.adicionarBloco(zonaCamTesteBloco);
        }
    }

    @Override
    public void onWifiConnectionChanged(boolean connected) {
        super.onWifiConnectionChanged(connected);
        // Only the camera test block is re-evaluated when Wi-Fi changes. This call runs outside a
        // revision pass, so if that block is absent it is added straight away.
        refreshCameraBloco();
    }

    //Sync------------------------------------------------------------------
    @Override
    public void onConfigSyncSuccess(boolean comTrabalhosFilhos) {
        // The incoming flag is ignored, and false is always passed on to the base class.
        super.onConfigSyncSuccess(false);

    }
    @Override
    public void onConfigSyncFinish(boolean criouTrabalhosFilhos) {
        super.onConfigSyncFinish(criouTrabalhosFilhos);
        Config config = memoryStorage.getConfig();
        // Blocks are rebuilt only when a config exists, install is set and the sync created child
        // work. In every other case the screen keeps its current blocks.
        if (config != null && criouTrabalhosFilhos && install != null) {
            refreshBlocos(config);
        }
    }
    //--------------------------------------------------------------------

    //Menu---------------------------------------------------------------
    @Override
    protected int getMenuId(){
        return R.menu.menu_refresh;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh item starts a sync with true as the second argument, while the edits on this
        // screen pass false. The click is consumed even when no config is available.
        if(item.getItemId() == R.id.item_refresh){
            Config config = memoryStorage.getConfig();
            if (config != null) {
                super.iniciarSincronizacao(config, true);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //Outros------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // sucesso gates the single sync at the end of the method. It becomes true only when a
        // returned result actually changed the zone's data.
        boolean sucesso = false;
        ZonaData zonaData;
        ZonaData novoZonaData;

        //IconesActivity------------------------------------------------------
        if(requestCode == 9426){
            if(resultCode == RESULT_OK){
                zonaData = install.zonas.getID(numZona);
                String iconeAtual = null;
                if (zonaData != null) {
                    iconeAtual = zonaData.getIcone();
                }
                String icone = data.getStringExtra("IconesActivity.Icone");
                // Change test with examples: current null and picked "a" counts as a change;
                // current "a" and picked null also counts, since equals(null) is false; both null
                // is no change, so no sync starts.
                if(iconeAtual == null && icone != null ||      //Nuance de icone - null para icone
                        iconeAtual != null && !iconeAtual.equals(icone)) {
                    sucesso = true;
                    log.write("Usuario alterou iconeZona para %s, " +
                            "iniciando sincronizacao", icone!=null ? icone : "null");
                    // An existing zone is edited in place, and obterCriar is reached only when the
                    // zone has no data yet.
                    novoZonaData = zonaData;
                    if (novoZonaData == null) {
                        novoZonaData = install.zonas.obterCriar(numZona);
                    }
                    novoZonaData.setIcone(icone);
                }
            }
        }
        //ConfigCFTVTela-------------------------------------------------------
        else if(requestCode == 2238){
            if(resultCode == RESULT_OK) {
                int idCFTV = data.getIntExtra("ConfigCFTVActivity.CFTV", 0);
                // An id of 0, which is also the extra's default, means no CFTV was returned and is
                // ignored. Any other id is looked up, and if the lookup finds nothing the zone's
                // CFTV is set to null.
                if(idCFTV != 0){
                    sucesso = true;
                    CFTVData novoCftvData = install.cftvs.getID(idCFTV);
                    log.write("Usuario alterou ZonaCFTV para %s, " +
                            "iniciando sincronizacao", novoCftvData != null
                            ? novoCftvData.getNomeDescritivo(this) : "null");
                    novoZonaData = install.zonas.obterCriar(numZona);
                    novoZonaData.setCftv(novoCftvData);
                    // Both working flags are cleared, standard and HD, because they were recorded
                    // for the previously linked camera.
                    novoZonaData.setFuncionou(false);
                    novoZonaData.setFuncionouHD(false);
                }
            }
        }
        //-----------------------------------------------------------------
        if (sucesso) {
            // A single sync with false covers whichever branch changed the data. Without a config
            // the change stays in install and only an error is logged.
            Config config = memoryStorage.getConfig();
            if(config!=null) {
                super.iniciarSincronizacao(config, false);
            } else {
                log.write("Trocou valores da zona, mas ERRO config " +
                        "retornado pelo memoryStorage is null!!");
            }
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.config_zona_activity;
    }

}
