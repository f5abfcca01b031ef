package torlelor.viawebmobile.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebmobile.gui.confignotif.ConfigChannelActivity;
import torlelor.viawebmobile.gui.confignotif.ConfigChannelsActivity;
import torlelor.viawebmobile.gui.confignotif.SomNotifActivity;
import torlelor.viawebmobile.gui.inicio.InicioActivity;
import torlelor.viawebmobile.gui.licenca.LicencasActivity;
import torlelor.viawebmobile.gui.particoes.ParticoesActivity;

/** The screens the tree lacked open from the screens that start them. */
@RunWith(RobolectricTestRunner.class)
public class TelasNovasTest {

    static final String CONFIG = "{\"instalacoes\":[{\"user\":\"1234ABCD\",\"instalacao\":{\"nomeEqto\":\"Casa\",\"owner\":1,"
            + "\"qtdeParticoes\":2},\"channels\":[{\"idChannel\":1,\"nome\":\"\",\"somNotif\":\"viaweb\"}]}]}";

    private Activity alarme;

    @Before
    public void abrirAlarme() throws Exception {
        Telas.usuarioLogado(CONFIG);
        Activity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();
        alarme = Telas.tocar(inicio, "Casa");
    }

    @Test
    public void particoesAbremDoArmar() {
        Activity particoes = Telas.tocar(alarme, "Armar");
        assertEquals(ParticoesActivity.class, particoes.getClass());
        assertEquals("Partição 1 | Partição 1 | [ ] \nPartição 2 | Partição 2 | [ ] \n", Telas.linhas(particoes));
    }

    @Test
    public void licencasAbremDasAssinaturas() {
        Activity licencas = Telas.tocar(alarme, "Assinaturas e licenças");
        assertEquals(LicencasActivity.class, licencas.getClass());
        assertTrue(Telas.linhas(licencas).contains("Solicitar demonstração gratuita de 30 dias"));
    }

    @Test
    public void categoriasDeNotificacaoEOSomAbremDaConfiguracao() {
        Activity categorias = Telas.tocar(Telas.tocar(alarme, "Configurar alarme"), "Configurar notificações");
        assertEquals(ConfigChannelsActivity.class, categorias.getClass());
        Activity categoria = Telas.tocar(categorias, "Notificação padrão");
        assertEquals(ConfigChannelActivity.class, categoria.getClass());
        Activity som = Telas.tocar(categoria, "Som");
        assertEquals(SomNotifActivity.class, som.getClass());
        assertTrue(Telas.linhas(som).contains("Viaweb"));
    }
}
