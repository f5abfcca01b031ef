package torlelor.viawebmobile.gui.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebmobile.config.MemoryStorage;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.gui.inicio.InicioActivity;
import torlelor.viawebmobile.gui.licenca.LicencasActivity;

/** J41: notifications on or off for this phone, behind its licence check. */
@RunWith(RobolectricTestRunner.class)
public class NotifHabilitarTest {

    @Test
    public void semLicencaOfereceAssinaturaEmVezDeMudar() throws Exception {
        Telas.usuarioLogado("{\"instalacoes\":[{\"user\":\"1234ABCD\",\"instalacao\":{\"nomeEqto\":\"Casa\",\"owner\":1}}]}");
        Activity inicio = Telas.abrir(InicioActivity.class, null);
        Telas.tocarTexto(inicio, "OK");
        Activity config = Telas.tocar(Telas.tocar(inicio, "Casa"), "Configurar alarme");
        Telas.alternar(config, "Receber notificações");
        assertTrue(Telas.linhas(config), Telas.linhas(config).contains("Receber notificações | Exclusivo para assinantes Plus e Demonstração | [x]"));
        assertNull(MemoryStorage.getInstance().getConfig().alarmes.get("1234ABCD").getChangeAtivo());
        assertTrue(Telas.janela(config), Telas.janela(config).contains("Assinatura Plus"));
        Telas.tocarTexto(config, "Assinatura Plus");
        assertEquals(LicencasActivity.class, Telas.proximaTela(config).getClass());
    }
}
