package torlelor.viawebmobile.gui.particoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.ComPainel;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.util.JsonObject;

/** Arm, disarm, bypass then arm, rename or hide: the partitions screen against the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ParticoesTest {

    @Rule
    public ComPainel com = new ComPainel();
    /**
     * Filled by the panel's event listener, one "code Ppartition Uuser-or-zone" string per event,
     * and never cleared during a test.
     */
    private final List<String> eventos = new ArrayList<>();

    @Before
    public void iniciarPainel() throws Exception {
        com.painel.setOuvinteEventos((serie, m) -> eventos.add(m.getString("codEvento") + " P" + m.getInteger("particao") + " U" + m.getInteger("userZone")));
    }

    @Test
    public void armarComASenhaDoTecladoArmaAParticaoDoPainel() throws Exception {
        // The button counts the ticked partitions, so "Armar (1)" appears once partition 1 is
        // ticked. The keypad password 1234 then arms only that partition.
        Activity particoes = ComPainel.abrir(com.alarme(), "Armar");
        Telas.alternar(particoes, "Partição 1");
        Telas.tocarTexto(particoes, "Armar (1)");
        ComPainel.teclar(particoes, "1234", "Armar");

        assertTrue(com.painel.armada(1));
        assertFalse(com.painel.armada(2));
        assertTrue(Telas.linhas(particoes), Telas.linhas(particoes).startsWith("Partição 1 - Armado | Partição 1 | [x] \nPartição 2 - Desarmado"));
    }

    @Test
    public void senhaSalvaNoTecladoDesarmaSemPedirDeNovo() throws Exception {
        Activity particoes = ComPainel.abrir(com.alarme(), "Armar");
        Telas.alternar(particoes, "Partição 1");
        Telas.tocarTexto(particoes, "Armar (1)");
        // Ticking the save option stores 1234 in the installation's settings. The later disarm
        // then sends it without opening the keypad, so no dialog is left.
        Telas.tocarTexto(particoes, "Salvar senha de arme/desarme");
        ComPainel.teclar(particoes, "1234", "Armar");
        assertTrue(com.painel.armada(1));
        assertEquals("1234", ComPainel.instalacao().diversos.getSenhaArme());

        Telas.tocarTexto(particoes, "Desarmar");
        Telas.esperar();
        assertFalse(com.painel.armada(1));
        assertEquals("", Telas.janela(particoes));
    }

    @Test
    public void linhaArmarComSenhaSalvaArmaAsParticoesPreSelecionadasSemTeclado() throws Exception {
        JsonObject senha = new JsonObject();
        senha.putStringAES("senhaArme", "1234", null);
        // Builds a settings fragment from the encrypted senhaArme entry, with its braces stripped,
        // plus particoesSel 3, whose bits 0 and 1 pick partitions 1 and 2. Opening Armar with both
        // set arms the two partitions at once, with no keypad.
        String diversos = "," + senha.toString().substring(1, senha.toString().length() - 1) + ",\"particoesSel\":3";
        Activity particoes = ComPainel.abrir(ComPainel.alarme(com.config("", diversos, "")), "Armar");

        assertTrue(com.painel.armada(1));
        assertTrue(com.painel.armada(2));
        assertEquals("", Telas.janela(particoes));
        assertTrue(Telas.linhas(particoes), Telas.linhas(particoes).equals("Partição 1 - Armado | Partição 1 | [x] \nPartição 2 - Armado | Partição 2 | [x] \n"));
    }

    @Test
    public void desarmarComASenhaDoTecladoDesarmaSoAParticaoMarcada() throws Exception {
        // The value 3 here arms partitions 1 and 2, as the assertions that follow bear out, so
        // that disarming partition 2 alone can be checked.
        com.painel.armar(true, 3, 1);
        Activity particoes = ComPainel.abrir(com.alarme(), "Desarmar");
        Telas.alternar(particoes, "Partição 2");
        Telas.tocarTexto(particoes, "Desarmar");
        ComPainel.teclar(particoes, "1234", "Desarmar");

        assertTrue(com.painel.armada(1));
        assertFalse(com.painel.armada(2));
        assertTrue(Telas.linhas(particoes), Telas.linhas(particoes).startsWith("Partição 1 - Armado | Partição 1 | [ ] \nPartição 2 - Desarmado"));
    }

    @Test
    public void zonaAbertaInibidaDeixaArmar() throws Exception {
        com.painel.abrirZona(3);
        Activity particoes = ComPainel.abrir(com.alarme(), "Armar");
        Telas.alternar(particoes, "Partição 1");
        Telas.tocarTexto(particoes, "Zonas abertas");
        Activity inibir = Telas.proximaTela(particoes);
        // All the zones chosen instead of the open ones: still so after the phone turns.
        Telas.tocarTexto(inibir, "Zonas abertas");
        inibir = Telas.girar(inibir);
        assertTrue(Telas.linhas(inibir), Telas.linhas(inibir).contains("Zona 1"));
        Telas.alternar(inibir, "Zona 3");
        assertEquals(particoes, Telas.voltar(inibir));

        Telas.tocarTexto(particoes, "Armar (1)");
        ComPainel.teclar(particoes, "1234", "Armar");
        assertTrue(com.painel.armada(1));
        // Arming after bypassing zone 3 succeeds, and the panel receives code 1570 for partition 1
        // and zone 3.
        assertTrue(eventos.toString(), eventos.contains("1570 P1 U3"));
    }

    /** Armed on the bypass screen: the zones' screen then shows the bypass the panel holds, until a disarm clears it. */
    @Test
    public void armarNaTelaDeInibirMostraAZonaInibidaAteDesarmar() throws Exception {
        // The same alarm activity is kept so that each later screen opens from it.
        Activity alarme = com.alarme();
        Activity particoes = ComPainel.abrir(alarme, "Armar");
        Telas.alternar(particoes, "Partição 1");
        Telas.tocarTexto(particoes, "Inibir zonas");
        Activity inibir = Telas.proximaTela(particoes);
        Telas.alternar(inibir, "Zona 2");
        Telas.tocarTexto(inibir, "Armar (1)");
        ComPainel.teclar(inibir, "1234", "Armar");
        Telas.voltar(Telas.voltar(inibir));

        Activity zonas = ComPainel.abrir(alarme, "Zonas");
        assertTrue(Telas.linhas(zonas), Telas.linhas(zonas).startsWith("Zona 1 - Fechado | Zona 1 | \nZona 2 - Fechado | Zona 2: Inibida | \n"));

        // The disarm clears the panel's bypasses: the zones' screen asks again.
        Telas.voltar(zonas);
        Activity desarmar = ComPainel.abrir(alarme, "Desarmar");
        Telas.alternar(desarmar, "Partição 1");
        Telas.tocarTexto(desarmar, "Desarmar");
        ComPainel.teclar(desarmar, "1234", "Desarmar");
        Telas.voltar(desarmar);
        String linhas = Telas.linhas(ComPainel.abrir(alarme, "Zonas"));
        assertTrue(linhas, linhas.startsWith("Zona 1 - Fechado | Zona 1 | \nZona 2 - Fechado | Zona 2 | \n"));
    }

    @Test
    public void renomearEOcultarParticoesPelaLinha() throws Exception {
        Activity particoes = ComPainel.abrir(com.alarme(), "Armar");
        // Renames partition 1 to Sala and hides partition 2. The saved particoesSel becomes
        // 0b1101, with bit 1 (partition 2) clear and the bits for partitions 1, 3 and 4 set.
        Telas.selecionar(particoes, R.id.item_edit, "Partição 1");
        Telas.digitar(particoes, "Sala");
        Telas.tocarTexto(particoes, "OK");
        Telas.selecionar(particoes, R.id.item_ocultar, "Partição 2");

        assertTrue(Telas.linhas(particoes), Telas.linhas(particoes).startsWith("Sala - Desarmado | Partição 1 | [ ] \nPartição 3 - "));
        assertEquals("Sala", ComPainel.instalacao().particoes.getID(1).getNome());
        assertEquals(0b1101, (int) ComPainel.instalacao().diversos.getParticoesSel());

        Telas.selecionar(particoes, R.id.item_edit, "Sala");
        // An empty name brings back the default name "Partição 1".
        Telas.digitar(particoes, "");
        Telas.tocarTexto(particoes, "OK");
        assertTrue(Telas.linhas(particoes), Telas.linhas(particoes).startsWith("Partição 1 - Desarmado"));
    }

    @Test
    public void semParticaoMarcadaNadaEEnviado() throws Exception {
        Activity particoes = ComPainel.abrir(com.alarme(), "Armar");
        // With nothing ticked the button reads plain "Armar". After the password, no event reaches
        // the panel and nothing is armed.
        Telas.tocarTexto(particoes, "Armar");
        ComPainel.teclar(particoes, "1234", "Armar");
        assertEquals("[]", eventos.toString());
        assertFalse(com.painel.armada(1));
    }

    @Test
    public void senhaCurtaNaoArma() throws Exception {
        Activity particoes = ComPainel.abrir(com.alarme(), "Armar");
        Telas.alternar(particoes, "Partição 1");
        Telas.tocarTexto(particoes, "Armar (1)");
        // A three-digit password leaves the keypad's Armar disabled, so nothing is sent.
        ComPainel.teclar(particoes, "123", "Armar");
        assertTrue(Telas.janela(particoes), Telas.janela(particoes).contains("Armar (desabilitado)"));
        assertFalse(com.painel.armada(1));
    }

    @Test
    public void senhaErradaNoPainelMostraOAvisoENaoArma() throws Exception {
        Activity particoes = ComPainel.abrir(com.alarme(), "Armar");
        Telas.alternar(particoes, "Partição 1");
        Telas.tocarTexto(particoes, "Armar (1)");
        // The panel rejects 9999, and the app shows the invalid password dialog.
        ComPainel.teclar(particoes, "9999", "Armar");
        assertEquals("Senha de arme/desarme inválida | OK | ", Telas.janela(particoes));
        assertFalse(com.painel.armada(1));
    }

    @Test
    public void particaoComZonaAbertaMostraNaoArmou() throws Exception {
        // With zone 3 open, partition 1 fails to arm and is shown as "Não armou", while partition
        // 2 arms.
        com.painel.abrirZona(3);
        Activity particoes = ComPainel.abrir(com.alarme(), "Armar");
        Telas.alternar(particoes, "Partição 1");
        Telas.alternar(particoes, "Partição 2");
        Telas.tocarTexto(particoes, "Armar (2)");
        ComPainel.teclar(particoes, "1234", "Armar");
        assertFalse(com.painel.armada(1));
        assertTrue(com.painel.armada(2));
        assertTrue(Telas.linhas(particoes), Telas.linhas(particoes).startsWith("Partição 1 - Não armou | Partição 1 | [x] \nPartição 2 - Armado"));
    }
}
