/*
 * Runs the app's panel screens against the rule's simulated panel, reached over UDP on com.porta,
 * with one thing changed per test. The cases are a command the panel lacks, an expiring AUTHNUM,
 * replies cut short by a relay, an internal IPv6 address while on Wi-Fi, and a partition count
 * that must outlive the process.
 */
package torlelor.viawebmobile.viaweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.NetworkCapabilities;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import torlelor.viawebmobile.gui.ComPainel;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.gui.inicio.InicioActivity;

/** What the panel's commands rest on (a wrong password: ParticoesTest): the data fields it lacks, the AUTHNUM, the packet's blocks, the route and the counts kept. */
@RunWith(RobolectricTestRunner.class)
public class ComandosPainelTest {

    @Rule
    public ComPainel com = new ComPainel();

    @Test
    public void comandoQueOPainelNaoTemAvisaNaoSuportado() throws Exception {
        // The connections check must warn that the command is unsupported and still list the
        // peripheral.
        com.painel.semSuporte.add(0x35);
        Activity conexoes = ComPainel.abrir(ComPainel.abrir(com.alarme(), "Diagnóstico"), "Verificar conexões");
        assertTrue(Telas.janela(conexoes), Telas.janela(conexoes).contains("Comando não suportado pelo alarme"));
        assertTrue(Telas.linhas(conexoes), Telas.linhas(conexoes).contains("Periférico desconhecido | Endereço 1, número de série 1234abcd | "));
    }

    @Test
    public void authNumVencidoNoPainelPedeOutro() throws Exception {
        com.painel.validadeAuthNum = 300;
        Activity alarme = com.alarme();
        // After the sleep, the AUTHNUM the screen got on opening has expired on the panel, so the
        // refresh must get another one; the rows show the new armed state and no dialog is raised.
        Thread.sleep(500);
        com.painel.armar(true, 2, 1);
        ((SwipeRefreshLayout.OnRefreshListener) alarme).onRefresh();
        for (int i = 0; i < 3; i++) Telas.esperar();
        assertTrue(Telas.linhas(alarme), Telas.linhas(alarme).contains("Desarmado | P1 | Armado | P2 | "));
        assertEquals("", Telas.janela(alarme));
    }

    @Test
    public void respostaQueNaoFechaBlocosERecusada() throws Exception {
        DatagramSocket linha = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        // A relay between app and panel: each request goes on to the panel and each reply comes
        // back one byte short, so its blocks don't close.
        Thread t = new Thread(() -> {
            try (DatagramSocket painel = new DatagramSocket()) {
                byte[] b = new byte[4096];
                for (;;) {
                    DatagramPacket pedido = new DatagramPacket(b, b.length);
                    linha.receive(pedido);
                    painel.send(new DatagramPacket(b, pedido.getLength(), InetAddress.getByName("127.0.0.1"), com.porta));
                    DatagramPacket resposta = new DatagramPacket(new byte[4096], 4096);
                    painel.receive(resposta);
                    linha.send(new DatagramPacket(resposta.getData(), resposta.getLength() - 1, pedido.getSocketAddress()));
                }
            } catch (Exception fim) {
            }
        });
        // As a daemon, the relay blocked in receive can't keep the JVM alive; closing linha below
        // makes receive throw and ends the loop.
        t.setDaemon(true);
        t.start();
        // The config's external port is swapped for the relay's, so every packet of the alarm
        // screen passes through it.
        Activity alarme = ComPainel.alarme(com.config("", "", "").replace("\"portaExt\":" + com.porta, "\"portaExt\":" + linha.getLocalPort()));
        linha.close();
        assertTrue(Telas.linhas(alarme), Telas.linhas(alarme).contains("Offline | P1 | Offline | P2 | "));
        assertTrue(Telas.janela(alarme), Telas.janela(alarme).startsWith("Erro de comunicação com o alarme"));
    }

    @Test
    public void enderecoLocalIPv6DeOutraRedeVaiPelaInternet() throws Exception {
        System.setProperty("viawebmobile.descoberta", "127.0.0.1:9");
        // On Wi-Fi the app would try the internal address, but 2001:db8:1::5 is in the IPv6
        // documentation range and on no network here, so the alarm must be reached through
        // 127.0.0.1.
        ComPainel.transporte = NetworkCapabilities.TRANSPORT_WIFI;
        try {
            Activity inicio = ComPainel.inicio(com.config(",\"enderecoInt\":\"2001:db8:1::5\"", "", ""));
            assertTrue(Telas.linhas(inicio), Telas.linhas(inicio).contains("Casa - 1234abcd | 127.0.0.1 | "));
            Activity alarme = ComPainel.abrir(inicio, "Casa");
            assertTrue(Telas.linhas(alarme), Telas.linhas(alarme).contains("Desarmado | P1 | Desarmado | P2 | "));
        } finally {
            System.setProperty("viawebmobile.descoberta", "127.0.0.1:9");
        }
    }

    @Test
    public void particoesContadasPeloPainelFicamNoDisco() throws Exception {
        com.painel.qtdeParticoes = 3;
        Activity alarme = com.alarme();
        // With the screen paused and stopped and then the panel stopped, the count of 3 can later
        // come only from what was kept on disk.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(alarme);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(alarme);
        com.painel.parar();

        // After the process restarts, the partition screen must show 3 rows though the panel no
        // longer answers.
        Telas.iniciarProcesso();
        Activity particoes = Telas.tocar(ComPainel.abrir(Robolectric.buildActivity(InicioActivity.class).setup().get(), "Casa"), "Armar");
        assertEquals(Telas.linhas(particoes), 3, Telas.linhas(particoes).split("\n").length);
    }
}
