package torlelor.viawebmobile.gui.configcftv;

import android.view.MenuItem;
import android.view.View;

import torlelor.viawebmobile.config.Config;

/*
 * CFTVCanalBloco -- Mostra o canal (camera no DVR) a ser usado para teste na conexao RTSP.
 */
public class CFTVCanalBloco extends BaseCameraCanalBloco {
    CFTVCanalBloco(ConfigCFTVActivity a) {
        super(a, a.cftv, true);
    }

    @Override
    public boolean refreshBloco() {
        ConfigCFTVActivity a = (ConfigCFTVActivity) weakActivity.get();
        return a != null && super.refreshBloco(a, null, a.cftv);
    }

    @Override
    public void onClick(View v) {
        ConfigCFTVActivity a = (ConfigCFTVActivity) weakActivity.get();

        if (a == null)
            return;

        super.onClick(v, a, null, a.cftv);
    }

    @Override
    public void onAlertaClick(boolean confirm) {
        if (!confirm) // Nada a fazer se usuario cancelar
            return;

        ConfigCFTVActivity a = (ConfigCFTVActivity) weakActivity.get();

        if (a == null)
            return;

        // The channel returned here goes through salvarCanal, which ignores an unchanged value.
        salvarCanal(a, super.onAlertaSuccess(a));
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ConfigCFTVActivity a = (ConfigCFTVActivity) weakActivity.get();

        if (a == null)
            return false;

        salvarCanal(a, super.onMenuCFTVClick(item, a.cftv));
        // The item is reported as handled even when the channel did not change.
        return true;
    }

    /*
     * salvarCanal -- Salva o canal na configuracao em memoria e atualiza os blocos
     */
    private void salvarCanal(ConfigCFTVActivity a, Integer canal) {
        Integer canalAntigo = (a.cftv != null ? a.cftv.getCanalTeste() : null);

        // Null-safe equality: null to null, or the same number, is not a change.
        if ((canal == null && canalAntigo == null) || (canal != null && canal.equals(canalAntigo)))
            return;

        a.log.write("Usuario alterou CFTVCanal para %s, iniciando refreshBlocos",
                canal != null ? canal.toString() : "null");

        // Atualiza o canal de teste do CFTVData (ou cria um novo)
        if (a.cftv == null)
            a.cftv = a.install.cftvs.criarNovo();

        a.cftv.setCanalTeste(canal);

        // Recarrega os blocos com a configuracao em memoria,
        // sem verificar se a nova configuracao eh valida
        Config c = a.memoryStorage.getConfig();

        if (c != null) {
            // Unlike the address blocks, a channel change only refreshes the blocks and starts no
            // synchronization.
            a.refreshBlocos(c);
        } else {
            a.log.write("Trocou CFTVCanal, mas ERRO config retornado pelo memoryStorage is null!!");
        }
    }
}
