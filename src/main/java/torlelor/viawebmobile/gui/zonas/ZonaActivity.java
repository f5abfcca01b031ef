/*
 * Shows a single zone, chosen by the "ZonaActivity.Zona" extra, with its camera block. The zone's
 * data is looked up once the base class has checked the alarm config. If the zone does not exist,
 * the screen closes itself. A Wi-Fi change refreshes the camera, and the refresh menu item forces
 * a sync.
 */
package torlelor.viawebmobile.gui.zonas;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.ZonaData;
import torlelor.viawebmobile.gui.BaseInstallActivity;

public class ZonaActivity extends BaseInstallActivity {

    private int numZona;
    private ZonaData zona;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent intent = super.getIntent();
        // Zone 1 is used when there is no intent or extra.
        numZona = intent != null ? intent.getIntExtra("ZonaActivity.Zona", 1) : 1;

        super.onCreate(savedInstanceState);
        if (cancelarActivity) return;

        log.write("Tela de Zona-%d %s carregada!", numZona, userInstall);

    }

    @Override
    protected boolean verificarAlarmeConfig(Config config) {

        boolean ok = super.verificarAlarmeConfig(config);

        if (ok && config != null) {

            // The zone is loaded here rather than in onCreate because install is only usable after
            // the base config check.
            zona = install.zonas.getID(numZona);
            if (zona != null) {

                String nome = zona.getNome();
                if (nome != null)
                    super.setTitle(nome);
                else
                    super.setTitle(getString(R.string.Zona_X, numZona));

            } else {

                log.write("ERRO: tela aberta, mas zona nao existe no config! Fechando tudo");
                super.finish();
                ok = false;
                // Setting cancelarActivity makes onCreate stop right after super.onCreate, so
                // nothing else runs on a closing screen.
                cancelarActivity = true;

            }

        }

        return ok;

    }

    @Override
    public void refreshBlocos(Config config) {

        log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());

        // All block changes must sit between iniciarRevisaoBlocos and finalizarRevisaoBlocos. The
        // returned counts are total, new, modified and removed.
        blocosAdapter.iniciarRevisaoBlocos();

        refreshCameraBloco();

        int[] count = blocosAdapter.finalizarRevisaoBlocos();
        log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", count[0], count[1], count[2], count[3]);

    }

    private void refreshCameraBloco() {

        ZonaCameraBloco cameraBloco = (ZonaCameraBloco) blocosAdapter.procurarBloco(ZonaCameraBloco.ID);
        if (cameraBloco != null)
            blocosAdapter.refreshBloco(cameraBloco);
        else if (zona != null) {
            cameraBloco = new ZonaCameraBloco(this, zona);
            blocosAdapter.adicionarBloco(cameraBloco);
        }

    }

    @Override
    public void onWifiConnectionChanged(boolean isConnected) {

        super.onWifiConnectionChanged(isConnected);

        refreshCameraBloco();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.item_refresh) {

            Config config = memoryStorage.getConfig();
            if (config != null) super.iniciarSincronizacao(config, true);

            // Returning true marks the refresh item as handled, so the base class does not process
            // it.
            return true;

        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.zona_activity;
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_refresh;
    }

}
