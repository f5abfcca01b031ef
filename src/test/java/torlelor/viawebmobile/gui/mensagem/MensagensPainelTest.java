package torlelor.viawebmobile.gui.mensagem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import torlelor.viawebmobile.gui.ComPainel;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.gui.licenca.LicencasActivity;

/** The event log read from the panel's buffer, sharing it as a PDF (Plus only). */
@RunWith(RobolectricTestRunner.class)
public class MensagensPainelTest {

    @Rule
    public ComPainel com = new ComPainel();

    @Test
    public void logMostraTodosOsEventosDoBufferComAZonaDeTresDigitos() throws Exception {
        // Raises the panel to 999 zones so that zone 815 exists and shows as a three-digit U815.
        com.painel.qtdeZonas = 999;
        com.painel.armar(true, 1, 1);
        com.painel.abrirZona(815);
        com.painel.armar(false, 1, 1);
        com.painel.armar(true, 2, 1);
        com.painel.armar(false, 2, 1);
        com.painel.armar(true, 1, 2);
        // The six events above give six rows, numbered newest first. Row 6 is the first arm (3401
        // P01 U001), row 5 is zone 815 opening (1130), and row 2 is partition 2's disarm (1401
        // P02).
        Activity log = ComPainel.abrir(com.alarme(), "Log de eventos");

        String linhas = Telas.linhas(log);
        assertEquals(linhas, 6, linhas.split("\n").length);
        assertTrue(linhas, linhas.contains("2 Cod.: ABCD 1401 P02 U001 | "));
        assertTrue(linhas, linhas.contains("5 Cod.: ABCD 1130 P01 U815 | "));
        assertTrue(linhas, linhas.contains("6 Cod.: ABCD 3401 P01 U001 | "));
    }

    @Test
    public void compartilharPdfPedeAssinaturaMesmoComADemonstracao() throws Exception {
        com.painel.armar(true, 1, 1);
        Activity log = ComPainel.abrir(com.alarme(), "Log de eventos");
        Telas.tocarTexto(log, "Salvar");
        Telas.esperar();
        String janela = Telas.janela(log);
        assertTrue(janela, janela.contains("Exclusivo para assinantes Plus"));

        Telas.tocarTexto(log, "Assinatura Plus");
        Activity licencas = Telas.proximaTela(log);
        assertEquals(LicencasActivity.class, licencas.getClass());
        Telas.tocar(licencas, "Solicitar demonstração gratuita de 30 dias");
        // The demo licence is granted and visible on the installation, and going back returns to
        // the same log screen.
        assertTrue(ComPainel.instalacao().temLicencaDemo());
        assertEquals(log, Telas.voltar(licencas));

        Telas.tocarTexto(log, "Salvar");
        Telas.esperar();
        // Even with the demo, Salvar shows the Plus prompt again and starts no sharing activity.
        assertTrue(Telas.janela(log), Telas.janela(log).contains("Exclusivo para assinantes Plus"));
        assertNull(Shadows.shadowOf(log).getNextStartedActivity());
    }
}
