package torlelor.viawebmobile.gui.addalarme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.NetworkCapabilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebmobile.gui.ComPainel;
import torlelor.viawebmobile.gui.Telas;

/** The Direct key fetched from the panel stand-in found on the Wi-Fi: J8 add the alarm, J26 turn on Direct, J50 become owner. */
@RunWith(RobolectricTestRunner.class)
public class ChaveDirectTest {

    @Rule
    public Telas.NuvemLocal nuvem = new Telas.NuvemLocal();

    private ComPainel com;

    @Before
    public void iniciarPainel() throws Exception {
        com = new ComPainel();
        System.setProperty("viawebmobile.descoberta", "127.0.0.1:" + com.porta);
        System.setProperty("viawebmobile.portaWeb", String.valueOf(com.painel.iniciarWeb()));
        ComPainel.transporte = NetworkCapabilities.TRANSPORT_WIFI;
    }

    @After
    public void pararPainel() {
        System.setProperty("viawebmobile.descoberta", "127.0.0.1:9");
        System.clearProperty("viawebmobile.portaWeb");
        com.painel.parar();
    }

    /** J8: "Outros alarmes", the panel found on the Wi-Fi, the programming password; the alarm then answers over Direct. */
    @Test
    public void alarmeEncontradoNoWifiAdicionadoComASenhaDeProgramacao() throws Exception {
        nuvem.nuvem.registrarPainel(ComPainel.SERIE, null, com.porta, null);
        Activity outros = ComPainel.abrir(ComPainel.inicioComConta("{\"instalacoes\":[]}"), "Outros alarmes");
        Telas.tocar(outros, "Viaweb Direct 1234abcd");
        Telas.tocarTexto(outros, "Próximo");
        ComPainel.teclar(outros, "1234", "OK");

        assertArrayEquals(ComPainel.CHAVE, ComPainel.instalacao().getChave());
        Activity alarme = ComPainel.abrir(Telas.voltar(outros), "1234abcd");
        assertTrue(Telas.linhas(alarme), Telas.linhas(alarme).contains("Desarmado | P1 | "));
    }
}
