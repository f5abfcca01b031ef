/*
 * Robolectric tests of getting an alarm's Direct key over the local network, using both the cloud
 * rule and the ComPainel rule. Before each test the panel is put on the network and the app is
 * made to see a Wi-Fi transport. The key arrives either through Outros alarmes or through the
 * ownership request on the user's own access row. Success is checked by comparing the
 * installation's key with ComPainel.CHAVE, and each failure by the text of the dialog shown.
 */
package torlelor.viawebmobile.gui.addalarme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.NetworkCapabilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebmobile.gui.ComPainel;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.gui.inicio.InicioActivity;

/** The Direct key fetched from the panel stand-in found on the Wi-Fi: add the alarm, turn on Direct, become owner. */
@RunWith(RobolectricTestRunner.class)
public class ChaveDirectTest {

    @Rule
    public Telas.NuvemLocal nuvem = new Telas.NuvemLocal();

    @Rule
    public ComPainel com = new ComPainel();

    @Before
    public void iniciarPainel() throws Exception {
        com.naRede();
        // transporte is set on the class, so it holds for every step of the test that follows.
        ComPainel.transporte = NetworkCapabilities.TRANSPORT_WIFI;
    }

    /** "Outros alarmes", the panel found on the Wi-Fi, the programming password; the alarm then answers over Direct. */
    @Test
    public void alarmeEncontradoNoWifiAdicionadoComASenhaDeProgramacao() throws Exception {
        // The serial is registered in the cloud with the port the rule opened for the panel.
        nuvem.nuvem.registrarPainel(ComPainel.SERIE, null, com.porta, null);
        Activity outros = ComPainel.abrir(ComPainel.inicioComConta("{\"instalacoes\":[]}"), "Outros alarmes");
        Telas.tocar(outros, "Viaweb Direct 1234abcd");
        Telas.tocarTexto(outros, "Próximo");
        ComPainel.teclar(outros, "1234", "OK");

        assertArrayEquals(ComPainel.CHAVE, ComPainel.instalacao().getChave());
        // After going back, a fresh start screen must list the alarm by serial, and its screen
        // must show Desarmado | P1, which the alarm answers over Direct.
        Telas.voltar(outros);
        Activity alarme = ComPainel.abrir(Telas.abrir(InicioActivity.class, null), "1234abcd");
        assertTrue(Telas.linhas(alarme), Telas.linhas(alarme).contains("Desarmado | P1 | "));
    }

    /** The alarm "Casa" on this phone with the panel's external address but no Direct key, not owned: the alarm screen. */
    private Activity alarmeSemChave() throws Exception {
        // Removes the key, the full permission value and the owner flag from the generated config
        // and leaves permissoes 95, so the account opens Casa without a key and without ownership;
        // the regex takes a key of any hex length.
        String config = com.config("", ",\"permissoes\":95", "").replaceAll(",\"chave\":\"[0-9A-Fa-f]*\"", "").replace("\"permissoes\":127,", "").replace("\"owner\":1,", "");
        return ComPainel.abrir(ComPainel.inicioComConta(config), "Casa");
    }

    /** The installer turns on automatic registration (function 571) at the panel. */
    private void ativarCadastroAutomatico() {
        com.painel.executar(new byte[] {10, 0x0B, 0, 1, 0x02, 0x3B, 0, 1, 1, 0, 0, 0, 0});
    }

    /** "Acessos do aplicativo", my own row, "Tornar-se proprietário do alarme" with the DDNS password. */
    @Test
    public void proprietarioPelaRedeComASenhaDDNS() throws Exception {
        // Automatic registration must be on before the request; with it on, the prompt asks for
        // the DDNS password instead of the programming one.
        ativarCadastroAutomatico();
        Activity acessos = ComPainel.abrir(alarmeSemChave(), "Acessos do aplicativo");
        Activity social = ComPainel.abrir(acessos, "Usuário | ");
        Telas.tocar(social, "Tornar-se proprietário do alarme");
        Telas.tocarTexto(social, "Próximo");
        ComPainel.teclar(social, "A1B2C3", "OK");

        assertArrayEquals(ComPainel.CHAVE, ComPainel.instalacao().getChave());
        assertTrue(Telas.linhas(social), Telas.linhas(social).contains("Você já é proprietário do alarme"));
    }

    @Test
    public void senhaDeProgramacaoErradaAvisa() throws Exception {
        Activity outros = ComPainel.abrir(ComPainel.inicioComConta("{\"instalacoes\":[]}"), "Outros alarmes");
        Telas.tocar(outros, "Viaweb Direct 1234abcd");
        Telas.tocarTexto(outros, "Próximo");
        // Automatic registration is left off, so the prompt wants the programming password, and
        // 4321 is rejected where 1234 was accepted above.
        ComPainel.teclar(outros, "4321", "OK");
        assertTrue(Telas.janela(outros), Telas.janela(outros).contains("Senha de programação incorreta"));
    }

    @Test
    public void senhaDDNSErradaEPainelMudoAvisam() throws Exception {
        ativarCadastroAutomatico();
        Activity outros = ComPainel.abrir(ComPainel.inicioComConta("{\"instalacoes\":[]}"), "Outros alarmes");
        Telas.tocar(outros, "Viaweb Direct 1234abcd");
        Telas.tocarTexto(outros, "Próximo");
        // With automatic registration on, a wrong DDNS password gets its own message.
        ComPainel.teclar(outros, "FFFF", "OK");
        assertTrue(Telas.janela(outros), Telas.janela(outros).contains("Senha DDNS incorreta"));

        Telas.tocarTexto(outros, "OK");
        // With the panel stopped, even the right DDNS password fails, now as an invalid key, and
        // no installation is saved.
        com.painel.parar();
        Telas.tocar(outros, "Viaweb Direct 1234abcd");
        Telas.tocarTexto(outros, "Próximo");
        ComPainel.teclar(outros, "A1B2C3", "OK");
        assertTrue(Telas.janela(outros), Telas.janela(outros).contains("Chave criptográfica inválida"));
        assertTrue(ComPainel.instalacao() == null);
    }
}
