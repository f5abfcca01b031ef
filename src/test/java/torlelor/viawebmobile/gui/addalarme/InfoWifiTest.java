package torlelor.viawebmobile.gui.addalarme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWifiInfo;

import torlelor.viawebmobile.gui.ComPainel;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.gui.config.AlarmeNaNuvem;

/** J11: the details of the Wi-Fi network the phone is on (the search for panels asks only this machine: pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class InfoWifiTest {

    @Test
    public void detalhesDaRedeWifiAbremNumaJanela() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setSSID("CasaNet");
        Shadows.shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0A01A8C0;
        dhcp.netmask = 0x00FFFFFF;
        dhcp.gateway = 0x0101A8C0;
        Shadows.shadowOf(wifi).setDhcpInfo(dhcp);
        ComPainel.transporte = NetworkCapabilities.TRANSPORT_WIFI;
        Activity outros;
        try {
            outros = ComPainel.abrir(ComPainel.inicioComConta("{\"instalacoes\":[]}"), "Outros alarmes");
        } finally {
            ComPainel.transporte = NetworkCapabilities.TRANSPORT_CELLULAR;
        }
        AlarmeNaNuvem.fecharAlerta(outros);
        assertTrue(Telas.linhas(outros), Telas.linhas(outros).contains("Informações da rede Wi-Fi | \"CasaNet\" | \n"));
        Telas.tocar(outros, "Informações da rede Wi-Fi");
        assertEquals("Rede Wi-Fi: \"CasaNet\"\nEndereço IP: 192.168.1.10\nMáscara de rede: 255.255.255.0\nGateway padrão: 192.168.1.1 | OK | ", Telas.janela(outros));
    }
}
