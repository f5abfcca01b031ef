/*
 * Binds BaseCameraURLBloco to the activity's cftv entry. refreshBloco and onClick pass null and
 * the current c.cftv to the base class, which calls salvarUrl with the built url and the parts the
 * user typed. salvarUrl stores those parts in the entry, creating it if missing, then refreshes
 * the blocks and starts synchronization.
 */
package torlelor.viawebmobile.gui.configcftv;

import android.view.View;

import torlelor.viawebmobile.config.Config;

public class CFTVURLBloco extends BaseCameraURLBloco {

    public static final String ID = "CFTVURLBloco";

    CFTVURLBloco(ConfigCFTVActivity configCFTVActivity) {
        // The cftv passed here may be null; refreshBloco and onClick read c.cftv again each time,
        // so an entry created later is picked up.
        super(configCFTVActivity, configCFTVActivity.cftv);
    }

    @Override
    public boolean refreshBloco() {
        ConfigCFTVActivity c = (ConfigCFTVActivity) weakActivity.get();
        if (c == null) return false;
        return super.refreshBloco(c, null, c.cftv);
    }

    @Override
    public void onClick(View v) {
        ConfigCFTVActivity c = (ConfigCFTVActivity) weakActivity.get();
        super.onClick(c, null, c.cftv);
    }

    @Override
    protected void salvarUrl(String url, String enderecoDigitado, Integer portaDigitada, String usuarioDigitado, String senhaDigitada, String urlDigitada) {
        ConfigCFTVActivity c = (ConfigCFTVActivity) weakActivity.get();
        if (c == null) return;

        c.log.write("Usuario alterou CFTVURL para %s, iniciando sincronizacao", url == null ? "null" : url);
        if (c.cftv == null) {
            c.cftv = c.install.cftvs.criarNovo();
        }

        //Se o endereco digitado for o ext ou o int ja existente, apenas a porta correspondente
        //eh atualizada
        if (enderecoDigitado != null) {
            // Matching the external address is checked first. If the typed address equals the
            // external one, only the external port changes. If it equals the internal one, only
            // the internal port changes. Any other address replaces the external address together
            // with its port.
            if (enderecoDigitado.equals(c.cftv.getEnderecoExt())) {
                c.cftv.setPortaExt(portaDigitada);
            } else if (enderecoDigitado.equals(c.cftv.getEnderecoInt())) {
                c.cftv.setPortaInt(portaDigitada);
            } else {
                //Endereco digitado nao identificado, usado como externo
                c.cftv.setEnderecoExt(enderecoDigitado);
                c.cftv.setPortaExt(portaDigitada);
            }
        }

        // User, password and test URL are written as typed on every save, even when they match the
        // stored values.
        c.cftv.setUsuario(usuarioDigitado);
        c.cftv.setSenha(senhaDigitada);
        c.cftv.setUrlTeste(urlDigitada);

        Config config = c.memoryStorage.getConfig();

        // Without a Config the changes stay on cftv, but no refresh or sync happens; the problem
        // is only logged.
        if (config != null) {
            c.refreshBlocos(config);
            c.iniciarSincronizacao(config, false);
        } else {
            c.log.write("Trocou CFTVURL, mas ERRO config retornado pelo memoryStorage is null!!");
        }

    }

    @Override
    protected String getID() {
        return ID;
    }

}
