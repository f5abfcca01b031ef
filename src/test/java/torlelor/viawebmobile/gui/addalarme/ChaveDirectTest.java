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
import torlelor.viawebmobile.gui.inicio.InicioActivity;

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
        Telas.voltar(outros);
        Activity alarme = ComPainel.abrir(Telas.abrir(InicioActivity.class, null), "1234abcd");
        assertTrue(Telas.linhas(alarme), Telas.linhas(alarme).contains("Desarmado | P1 | "));
    }

    /** The alarm "Casa" on this phone with the panel's external address but no Direct key, not owned: the alarm screen. */
    private Activity alarmeSemChave() throws Exception {
        String config = "{\"instalacoes\":[{\"user\":\"" + ComPainel.SERIE + "\",\"instalacao\":{\"nomeEqto\":\"Casa\",\"enderecoExt\":\"127.0.0.1\",\"portaExt\":" + com.porta + "},"
                + "\"diversos\":{\"permissoes\":95},\"quadros\":[{\"idQuadro\":1,\"particoes\":3}]}]}";
        return ComPainel.alarme(config);
    }

    /** J26: Diagnóstico, "Verificar conexões", "Ativar Viaweb Direct" with the programming password. */
    @Test
    public void acessoDirectAtivadoComASenhaDeProgramacao() throws Exception {
        Activity conexoes = ComPainel.abrir(ComPainel.abrir(alarmeSemChave(), "Diagnóstico"), "Verificar conexões");
        System.out.println(Telas.linhas(conexoes));
        Telas.tocar(conexoes, "Ativar Viaweb Direct");
        System.out.println(Telas.janela(conexoes));
        Telas.tocarTexto(conexoes, "Próximo");
        ComPainel.teclar(conexoes, "1234", "OK");
        System.out.println(Telas.janela(conexoes));
        System.out.println(Telas.linhas(conexoes));
        assertArrayEquals(ComPainel.CHAVE, ComPainel.instalacao().getChave());
    }

    /** J50: "Acessos do aplicativo", my own row, "Tornar-se proprietário do alarme" with the DDNS password (function 571 on). */
    @Test
    public void proprietarioPelaRedeComASenhaDDNS() throws Exception {
        com.painel.executar(new byte[] {10, 0x0B, 0, 1, 0x02, 0x3B, 0, 1, 1, 0, 0, 0, 0});
        Activity acessos = ComPainel.abrir(alarmeSemChave(), "Acessos do aplicativo");
        System.out.println(Telas.linhas(acessos));
    }
}
