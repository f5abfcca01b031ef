/*
 * A single Robolectric test that has the panel listening on the network and the transport set to
 * Wi-Fi. It opens the start screen as a BaseDiscoveryActivity. It then checks that discovery
 * updated the stored installation's local address and port, and that it recorded the panel with
 * its description and web page flag.
 */
package torlelor.viawebmobile.gui.addalarme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.NetworkCapabilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebmobile.gui.ComPainel;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.direct.EquipamentoData;
import torlelor.viawebmobile.gui.BaseDiscoveryActivity;

/** Panels found on the Wi-Fi: the discovery and the web page probe pointed at the panel stand-in by their settings. */
@RunWith(RobolectricTestRunner.class)
public class DescobertaPainelTest {

    @Rule
    public ComPainel com = new ComPainel();

    @Before
    public void iniciarPainel() throws Exception {
        com.naRede();
    }

    @Test
    public void painelEncontradoNoWifiAtualizaOEnderecoLocalDoAlarme() throws Exception {
        ComPainel.transporte = NetworkCapabilities.TRANSPORT_WIFI;
        BaseDiscoveryActivity inicio = (BaseDiscoveryActivity) ComPainel.inicioComConta(com.config("", "", ""));
        // Waits twice, so that work queued during the first wait also runs before anything is
        // read.
        Telas.esperar();
        Telas.esperar();

        // The installation now points at loopback and at the rule's port, not at the address in
        // the generated config.
        assertEquals("127.0.0.1", ComPainel.instalacao().getEnderecoIPv4().getHostAddress());
        assertEquals(com.porta, (int) ComPainel.instalacao().getPortaInt());
        // Discovered panels are keyed by serial.
        EquipamentoData equipamento = inicio.listarEquipamentosDescobertos().get(ComPainel.SERIE);
        assertEquals("VW16Z", equipamento.descricaoEqto);
        assertTrue(equipamento.temPaginaWeb);
    }
}
