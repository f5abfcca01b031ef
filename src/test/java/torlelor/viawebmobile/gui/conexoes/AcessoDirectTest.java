package torlelor.viawebmobile.gui.conexoes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.NetworkCapabilities;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.ComPainel;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.util.ByteUtil;
import torlelor.viawebmobile.util.JsonObject;

/** Turn on Direct, the panel's web page, events over Direct: the connections screen against the panel and cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AcessoDirectTest {

    @Rule
    public Telas.NuvemLocal nuvem = new Telas.NuvemLocal();

    /** Function 570 all F: the module has no Direct key. */
    private static final byte[] SEM_CHAVE = ByteUtil.fromHexString("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");

    @Rule
    public ComPainel com = new ComPainel();

    /** The installer programs a function of the module (peripheral 1) at the panel. */
    private void programar(int funcao, byte[] valor) {
        byte[] campo = new byte[12 + valor.length];
        campo[0] = (byte) (campo.length - 3);
        campo[1] = 0x0B;
        campo[3] = 1;
        campo[4] = (byte) (funcao >> 8);
        campo[5] = (byte) funcao;
        campo[7] = (byte) valor.length;
        System.arraycopy(valor, 0, campo, 8, valor.length);
        com.painel.executar(campo);
    }

    private static Activity conexoes(Activity inicio, String alarme) {
        return ComPainel.abrir(ComPainel.abrir(ComPainel.abrir(inicio, alarme), "Diagnóstico"), "Verificar conexões");
    }

    private JSONObject naNuvem() throws Exception {
        Telas.esperar();
        return new JSONObject(nuvem.nuvem.conta("tk")).getJSONArray("instalacoes").getJSONObject(0).getJSONObject("instalacao");
    }

    /** The alarm online in the cloud, no Direct key: a new key programmed into function 570, kept and synced. */
    @Test
    public void directAtivadoComChaveNovaNoPainel() throws Exception {
        programar(570, SEM_CHAVE);
        nuvem.nuvem.registrarPainel(ComPainel.SERIE, null, com.porta, com.painel::executar);
        Activity conexoes = conexoes(ComPainel.inicioComConta(com.config("", "", "").replaceAll(",\"chave\":\"[0-9A-Fa-f]*\"", "")), ComPainel.SERIE);
        assertTrue(Telas.linhas(conexoes), Telas.linhas(conexoes).contains("Ativar Viaweb Direct | Conecte-se à mesma rede local do alarme | "));

        Telas.tocar(conexoes, "Ativar Viaweb Direct");
        Telas.esperar();
        byte[] chave = com.painel.funcao(570);
        assertFalse(Arrays.equals(SEM_CHAVE, chave));
        assertArrayEquals(chave, ComPainel.instalacao().getChave());
        assertArrayEquals(chave, new JsonObject(naNuvem().toString()).getHexaAES("chave", null));
    }

    /**
     * Without the right to program (another login owns the alarm): the key comes from the panel found on the
     * Wi-Fi with the programming password, and with it the owner's permissions.
     */
    @Test
    public void semPermissaoAChaveVemDoPainelNaRede() throws Exception {
        com.naRede();
        ComPainel.transporte = NetworkCapabilities.TRANSPORT_WIFI;
        programar(570, SEM_CHAVE);
        nuvem.nuvem.registrarPainel(ComPainel.SERIE, null, com.porta, com.painel::executar);
        Activity inicio = ComPainel.inicioComConta("{\"instalacoes\":[]}");
        for (String login : new String[] {"ana", "tk"})
            Telas.outroCelular(inicio, "verificarConfigs", "{\"tokenCloud\":\"" + login + "\",\"instalacoes\":[{\"user\":\"" + ComPainel.SERIE + "\",\"ativo\":81}]}");
        Telas.tocar(inicio, "Sincronizar com a nuvem");
        Telas.esperar();
        Activity conexoes = conexoes(inicio, ComPainel.SERIE);
        assertFalse(ComPainel.instalacao().getPermissao(TipoPermissao.PROG_STUDIO));

        Telas.tocar(conexoes, "Ativar Viaweb Direct");
        Telas.tocarTexto(conexoes, "Próximo");
        ComPainel.teclar(conexoes, "1234", "OK");
        assertFalse(Arrays.equals(SEM_CHAVE, com.painel.funcao(570)));
        assertArrayEquals(com.painel.funcao(570), ComPainel.instalacao().getChave());
        assertTrue(ComPainel.instalacao().getPermissao(TipoPermissao.PROG_STUDIO));
    }

    /**
     * The phone on the Wi-Fi where the panel's LAN address is: the row opens the browser there, and says so when
     * the phone has none.
     */
    @Test
    public void paginaWebDoPainelNaRedeLocal() throws Exception {
        ComPainel.transporte = NetworkCapabilities.TRANSPORT_WIFI;
        Activity inicio = ComPainel.inicioComConta(com.config(",\"enderecoInt\":\"127.0.0.1\",\"portaInt\":" + com.porta, "", ""));
        ComPainel.naRedeDoWifi("127.0.0.1");
        Activity conexoes = conexoes(inicio, "Casa");
        assertTrue(Telas.linhas(conexoes), Telas.linhas(conexoes).contains("Endereços IP | 127.0.0.1 | Abrir página web | "));

        Telas.tocar(conexoes, "Endereços IP");
        assertEquals("http://127.0.0.1", Shadows.shadowOf(conexoes).getNextStartedActivity().getDataString());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Telas.tocar(conexoes, "Endereços IP");
        assertTrue(Telas.janela(conexoes), Telas.janela(conexoes).contains("Smartphone sem navegador de internet"));
    }

    /** The module's sequence 1 Direct (its own, with its key), sequence 2 to the cloud's server; the switch goes to the cloud. */
    @Test
    public void eventosPeloDirectSalvosNaNuvem() throws Exception {
        programar(29, "alarmcloud.example".getBytes(StandardCharsets.ISO_8859_1));
        programar(26, new byte[] {0x01, 0x73, 0x3F});
        programar(2, new byte[] {81});
        Activity conexoes = conexoes(ComPainel.inicioComConta(com.config("", "", "")), "Casa");
        assertTrue(Telas.linhas(conexoes), Telas.linhas(conexoes).contains("Enviar eventos pelo Direct | Os eventos estão sendo enviados pelo Viaweb Cloud | [ ] "));

        Telas.alternar(conexoes, "Enviar eventos pelo Direct");
        assertTrue(ComPainel.instalacao().getEventosDirect());
        assertEquals(1, naNuvem().getInt("eventosDirect"));
    }
}
