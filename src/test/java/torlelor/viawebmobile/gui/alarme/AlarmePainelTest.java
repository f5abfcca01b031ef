/*
 * Each test seeds state on the panel held by a fresh ComPainel rule, such as armed partitions,
 * open zones or an event listener, then opens the alarm screen with com.alarme() or
 * ComPainel.alarme(config). It acts through the Telas helpers and checks either the screen's rows,
 * flattened by Telas.linhas into "text | text | " lines, or the panel and installation afterwards.
 * Telas.esperar follows each action that reaches the panel, so the answer is drawn before the text
 * is read.
 */
package torlelor.viawebmobile.gui.alarme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.ComPainel;
import torlelor.viawebmobile.gui.Telas;

/** Live status, panic, the dashboard, zones, a PGM: the alarm's screens against the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlarmePainelTest {

    /**
     * JUnit builds a new test instance per test, so each test gets its own rule and starts from
     * the panel state it sets itself.
     */
    @Rule
    public ComPainel com = new ComPainel();

    @Test
    public void alarmeMostraOEstadoDasParticoesEAtualizaAoPuxar() throws Exception {
        // Partition 1 is armed and zone 3 then opened, so P1 reads Disparado while the untouched
        // P2 stays Desarmado.
        com.painel.armar(true, 1, 1);
        com.painel.abrirZona(3);
        Activity alarme = com.alarme();
        // The title joins the installation's name with its serial.
        assertEquals("Casa - 1234abcd", alarme.getTitle().toString());
        assertTrue(Telas.linhas(alarme), Telas.linhas(alarme).contains("Disparado | P1 | Desarmado | P2 | "));

        // The panel changes after the screen is drawn, so the new state only shows once onRefresh,
        // which the activity itself implements, asks the panel again.
        com.painel.armar(false, 1, 1);
        com.painel.armar(true, 2, 1);
        ((SwipeRefreshLayout.OnRefreshListener) alarme).onRefresh();
        Telas.esperar();
        assertTrue(Telas.linhas(alarme), Telas.linhas(alarme).contains("Desarmado | P1 | Armado | P2 | "));
    }

    @Test
    public void panicoSeguradoEnviaOEventoQueDisparaAParticao() throws Exception {
        List<String> eventos = new ArrayList<>();
        com.painel.setOuvinteEventos((serie, m) -> eventos.add(serie + " " + m.getString("codEvento") + " P" + m.getInteger("particao") + " U" + m.getInteger("userZone")));
        Activity alarme = com.alarme();
        // The panic button is turned on and its event set to fire partition 2, then three backs
        // return to the alarm screen.
        Activity config = Telas.tocar(alarme, "Configurar alarme");
        Telas.alternar(config, "Mostrar botão de pânico");
        Telas.esperar();
        Activity particoes = Telas.tocar(Telas.tocar(config, "Editar evento de pânico"), "Partições para disparo");
        Telas.alternar(particoes, "Partição 2");
        Telas.voltar(Telas.voltar(Telas.voltar(particoes)));

        // A long hold on the button is what sends the panic, not a tap.
        ComPainel.segurar(alarme, "Segure para enviar");
        // Two events arrive in order, and only the second carries the partition chosen above.
        assertEquals("[1234abcd 0000 P0 U0, 1234abcd 1101 P2 U0]", eventos.toString());
        ((SwipeRefreshLayout.OnRefreshListener) alarme).onRefresh();
        Telas.esperar();
        // After the refresh, P2 reads Disparado, which shows the panel acted on the panic event.
        assertTrue(Telas.linhas(alarme), Telas.linhas(alarme).contains("Desarmado | P1 | Disparado | P2 | "));
    }

    @Test
    public void ocultarOArmarTiraOBlocoDoPainel() throws Exception {
        Activity alarme = com.alarme();
        // The edit item puts the screen in the mode where a block offers to be hidden.
        Shadows.shadowOf(alarme).clickMenuItem(R.id.item_edit);
        Telas.tocar(alarme, "Armar");
        Telas.tocarTexto(alarme, "Ocultar zona");
        Telas.esperar();

        // Hiding removes the Armar block from the top of the screen and also clears the
        // installation's mostrarArmar flag.
        assertFalse(Telas.linhas(alarme), Telas.linhas(alarme).startsWith("Armar"));
        assertFalse(ComPainel.instalacao().diversos.getMostrarArmar());
    }

    @Test
    public void zonasMostramAbertaEDisparadaDoPainel() throws Exception {
        // Zone 2 opens with nothing armed and reads Aberto, while zone 3 opens after P1 is armed
        // and reads Disparado.
        com.painel.abrirZona(2);
        com.painel.armar(true, 1, 1);
        com.painel.abrirZona(3);
        Activity zonas = ComPainel.abrir(com.alarme(), "Zonas");
        String linhas = Telas.linhas(zonas);
        assertTrue(linhas, linhas.startsWith("Zona 1 - Fechado | Zona 1 | \nZona 2 - Aberto | Zona 2: Aberta | \nZona 3 - Disparado | Zona 3 | \n"));
    }

    @Test
    public void pgmLigadaNoBotaoLigaASaidaDoPainel() throws Exception {
        // The extra config adds one PGM, number 1, named "Portao", with controle 0.
        Activity alarme = ComPainel.alarme(com.config("", "", ",\"pgms\":[{\"idPGM\":1,\"pgm\":1,\"nome\":\"Portao\",\"controle\":0}]"));
        Telas.tocarTexto(alarme, "Ligar");
        Telas.esperar();
        // Ligar is checked on the panel through its output 2.
        assertTrue(com.painel.saidaLigada(2));
        assertTrue(Telas.linhas(alarme), Telas.linhas(alarme).contains("Portao - Ligado | "));
        Telas.tocarTexto(alarme, "Desligar");
        Telas.esperar();
        assertFalse(com.painel.saidaLigada(2));
    }

    @Test
    public void pgmQueOPainelNaoInformaLigaSemTemporizador() throws Exception {
        // PGM 7 is one the panel does not report, so after Ligar the row carries no state and
        // keeps both buttons.
        Activity alarme = ComPainel.alarme(com.config("", "", ",\"pgms\":[{\"idPGM\":1,\"pgm\":7,\"nome\":\"Portao\",\"controle\":0}]"));
        Telas.tocarTexto(alarme, "Ligar");
        Telas.esperar();
        assertTrue(Telas.linhas(alarme), Telas.linhas(alarme).contains("Portao | Desligar | Ligar | "));
    }
}
