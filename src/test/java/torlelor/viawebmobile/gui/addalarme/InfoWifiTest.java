/*
 * One Robolectric test of the Wi-Fi details row on Outros alarmes. It sets the network name,
 * address, mask and gateway through ComPainel.wifi, opens the screen under Wi-Fi, then checks the
 * row's label and the full text of the dialog.
 */
package torlelor.viawebmobile.gui.addalarme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebmobile.gui.ComPainel;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.gui.config.AlarmeNaNuvem;

/** The details of the Wi-Fi network the phone is on (the search for panels asks only this machine: pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class InfoWifiTest {

    @Test
    public void detalhesDaRedeWifiAbremNumaJanela() throws Exception {
        ComPainel.wifi("CasaNet", 0x0A01A8C0, 0x00FFFFFF, 0x0101A8C0);
        ComPainel.transporte = NetworkCapabilities.TRANSPORT_WIFI;
        Activity outros;
        // transporte is static, so it is put back to cellular in finally, even if opening the
        // screen throws, and the Wi-Fi value does not carry into other tests.
        try {
            outros = ComPainel.abrir(ComPainel.inicioComConta("{\"instalacoes\":[]}"), "Outros alarmes");
        } finally {
            ComPainel.transporte = NetworkCapabilities.TRANSPORT_CELLULAR;
        }
        // The alert shown when the screen opens is closed first, so the rows can be read.
        AlarmeNaNuvem.fecharAlerta(outros);
        assertTrue(Telas.linhas(outros), Telas.linhas(outros).contains("Informações da rede Wi-Fi | \"CasaNet\" | \n"));
        Telas.tocar(outros, "Informações da rede Wi-Fi");
        // The expected text has the network name in quotes and ends with the dialog's OK button.
        assertEquals("Rede Wi-Fi: \"CasaNet\"\nEndereço IP: 192.168.1.10\nMáscara de rede: 255.255.255.0\nGateway padrão: 192.168.1.1 | OK | ", Telas.janela(outros));
    }
}
