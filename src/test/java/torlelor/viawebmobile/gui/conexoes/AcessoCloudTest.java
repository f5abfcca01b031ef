package torlelor.viawebmobile.gui.conexoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.NetworkCapabilities;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import standin.Painel;
import torlelor.viawebmobile.gui.ComPainel;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.util.ByteUtil;

/** Cloud access programmed into the panel, the test over the internet through the cloud's bridge, an alarm reached through the cloud: against the panel and cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AcessoCloudTest {

    @Rule
    public Telas.NuvemLocal local = new Telas.NuvemLocal();

    @Rule
    public ComPainel com = new ComPainel();

    private static Activity conexoes(Activity inicio) {
        return ComPainel.abrir(ComPainel.abrir(ComPainel.abrir(inicio, "Casa"), "Diagnóstico"), "Verificar conexões");
    }

    private String funcao(int numero) {
        return ByteUtil.toHexUpperString(com.painel.funcao(numero));
    }

    /** The model from the cloud's catalogue has Cloud; the tap programs server 2 and sequence 2, which a refresh then reads as the Cloud's. */
    @Test
    public void ativarCloudProgramaServidorESequenciaNoPainel() throws Exception {
        Activity conexoes = conexoes(ComPainel.inicioComConta(com.config("", "", "")));
        assertTrue(Telas.linhas(conexoes), Telas.linhas(conexoes).contains("Central VW16Z IP | Endereço 1, número de série 1234abcd | "));
        assertTrue(Telas.linhas(conexoes), Telas.linhas(conexoes).contains("\nAtivar Viaweb Cloud | \n"));

        Telas.tocar(conexoes, "Ativar Viaweb Cloud");
        Telas.esperar();
        assertEquals("5200FFFFFFFFFFFFFFFFFFFFFFFFFFFF", funcao(2));
        assertEquals("0001", funcao(24));
        assertEquals("01733F", funcao(27));
        assertEquals("alarmcloud.example", new String(com.painel.funcao(30), StandardCharsets.ISO_8859_1).trim());
        assertEquals("FF FF FF", funcao(5) + " " + funcao(9) + " " + funcao(10));
        assertFalse(Telas.linhas(conexoes), Telas.linhas(conexoes).contains("Ativar Viaweb Cloud"));

        ((SwipeRefreshLayout.OnRefreshListener) conexoes).onRefresh();
        Telas.esperar();
        assertFalse(Telas.linhas(conexoes), Telas.linhas(conexoes).contains("Ativar Viaweb Cloud"));
    }

    /** Not an owner: the block shows why it is disabled, and a tap programs nothing. */
    @Test
    public void ativarCloudRestritoAosProprietarios() throws Exception {
        String config = com.config("", ",\"permissoes\":63", "").replace("\"permissoes\":127,", "").replace("\"owner\":1,", "");
        Activity conexoes = conexoes(ComPainel.inicioComConta(config));
        assertTrue(Telas.linhas(conexoes), Telas.linhas(conexoes).contains("Ativar Viaweb Cloud (desabilitado) | Restrito aos proprietários do alarme (desabilitado) | "));
        Telas.tocar(conexoes, "Ativar Viaweb Cloud");
        Telas.esperar();
        assertNull(com.painel.funcao(2));
    }

    /** The alarm "Casa" with the phone on the panel's Wi-Fi (commands go there) and this external port: its connections screen. */
    private Activity conexoesNoWifi(int portaExt) throws Exception {
        ComPainel.transporte = NetworkCapabilities.TRANSPORT_WIFI;
        String config = com.config(",\"enderecoInt\":\"127.0.0.1\",\"portaInt\":" + com.porta, "", "");
        Activity inicio = ComPainel.inicioComConta(config.replace("\"portaExt\":" + com.porta, "\"portaExt\":" + portaExt));
        ComPainel.naRedeDoWifi("127.0.0.1");
        return conexoes(inicio);
    }

    /** The test goes by the cloud's bridge to the external address, where the panel answers. */
    @Test
    public void testeDeInternetPeloBridgeAlcancaOPainel() throws Exception {
        Activity conexoes = conexoesNoWifi(com.porta);
        assertTrue(Telas.linhas(conexoes), Telas.linhas(conexoes).contains("Testar conexão pela internet | O teste verifica a porta do seu modem | "));
        Telas.tocar(conexoes, "Testar conexão pela internet");
        Telas.esperar();
        assertTrue(Telas.linhas(conexoes), Telas.linhas(conexoes).contains("Testar conexão pela internet | Funcionando (porta do modem aberta) | "));
    }

    /** Nothing answers at the external port: the bridge's attempt gets no reply, the port is reported closed. */
    @Test
    public void testeDeInternetComAPortaFechada() throws Exception {
        Activity conexoes = conexoesNoWifi(9);
        Telas.tocar(conexoes, "Testar conexão pela internet");
        for (int i = 0; i < 10 && !Telas.linhas(conexoes).contains("porta do modem"); i++) Telas.esperar();
        assertTrue(Telas.linhas(conexoes), Telas.linhas(conexoes).contains("Testar conexão pela internet | Não funcionando (porta do modem fechada) | "));
    }

    /** No Direct key, the panel in the cloud: the alarm's screen asks the panel through the cloud's Alarmenet route. */
    @Test
    public void alarmeSemChaveMostraOPainelPelaNuvem() throws Exception {
        Painel painel = new Painel("12345678", null);
        painel.armar(true, 1, 1);
        local.nuvem.registrarPainel("12345678", null, 1733, painel::executar);
        Activity inicio = Telas.logarCloud("ana");
        Telas.outroCelular(inicio, "verificarConfigs", "{\"tokenCloud\":\"ana\",\"instalacoes\":[{\"user\":\"12345678\",\"ativo\":81}]}");
        Telas.tocar(inicio, "Sincronizar com a nuvem");
        Telas.esperar();
        Activity alarme = Telas.tocar(inicio, "12345678");
        Telas.esperar();
        assertTrue(Telas.linhas(alarme), Telas.linhas(alarme).contains("Armado | P1 | "));
    }
}
