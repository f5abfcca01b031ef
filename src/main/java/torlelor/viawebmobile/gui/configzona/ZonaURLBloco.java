package torlelor.viawebmobile.gui.configzona;

import android.view.View;

import torlelor.viawebmobile.config.CFTVData;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.ZonaData;
import torlelor.viawebmobile.gui.configcftv.BaseCameraURLBloco;

/**
 * Block for the zone's url. It differs from ZonaURLHDBloco only in passing false to the base class
 * and in writing url and funcionou.
 */
public class ZonaURLBloco extends BaseCameraURLBloco {
    public static final String ID = "ZonaURLBloco";

    private int numZona;

    ZonaURLBloco(ConfigZonaActivity activity, int numZona) {
        super(activity, activity.install.zonas.getID(numZona), false);
        this.numZona = numZona;
    }

    @Override
    public boolean refreshBloco() {
        ConfigZonaActivity activity = (ConfigZonaActivity) weakActivity.get();
        if (activity == null)
            return false;
        // The zone is looked up again on every refresh, since it may have been created after this
        // block was built.
        return super.refreshBloco(activity, activity.install.zonas.getID(numZona));
    }

    @Override
    public void onClick(View view) {
        ConfigZonaActivity activity = (ConfigZonaActivity) weakActivity.get();
        super.onClick(activity, activity.install.zonas.getID(numZona));
    }

    @Override
    protected void salvarUrl(String host, String enderecoExt, Integer porta, String user, String pass, String url) {
        ConfigZonaActivity activity = (ConfigZonaActivity) weakActivity.get();
        if (activity == null)
            return;

        //habilitou nova URL, salva novos valores
        activity.log.write("Usuario alterou ZonaURL para %s, iniciando sincronizacao", host != null ? host : "null");
        // The zone is created even when host is null, because url is always written below.
        ZonaData zona = activity.install.zonas.obterCriar(numZona);

        //se host foi informado, atualiza dados da conta CFTV
        if (host != null) {
            CFTVData cftv = zona.getCftv();
            //se nao tem CFTVData, cria um novo
            if (cftv == null) {
                cftv = activity.install.cftvs.criarNovo();
                zona.setCftv(cftv);
            }
            //atualiza host, porta, usuario e senha da CFTV atual
            if (enderecoExt != null) {
                // If enderecoExt matches the stored external address, only the external port
                // changes. If it matches the internal address, only the internal port changes.
                // Otherwise the external address and port are both replaced.
                if (enderecoExt.equals(cftv.getEnderecoExt())) //usuario trocou porta externa
                    cftv.setPortaExt(porta);
                else if (enderecoExt.equals(cftv.getEnderecoInt())) //usuario trocou porta local
                    cftv.setPortaInt(porta);
                else { //trocou endereco externo, tambem pode ter trocado a porta externa
                    cftv.setEnderecoExt(enderecoExt);
                    cftv.setPortaExt(porta);
                }
            }
            cftv.setUsuario(user); //usuario sempre eh trocado, mesmo quando setado com null (limpando o usuario)
            cftv.setSenha(pass); //senha sempre eh trocado, mesmo quando setado com null (limpando a senha)
        }
        zona.setUrl(url);
        // A success flag from the earlier url no longer applies to the new one.
        zona.setFuncionou(false); //ao trocar URL, desmarca flag funcionou

        //atualiza blocos e inicia a sincronizacao (envia mudanca para controlador)
        Config config = activity.memoryStorage.getConfig();
        if (config != null) {
            // The whole screen is refreshed, not just this block, because the zone's CFTV record
            // is also used by ZonaURLHDBloco.
            activity.refreshBlocos(config);
            activity.iniciarSincronizacao(config, false);
        } else
            activity.log.write("Trocou ZonaURL, mas ERRO config retornado pelo memoryStorage is null!!");
    }

    @Override
    protected String getID() {
        return ID;
    }
}
