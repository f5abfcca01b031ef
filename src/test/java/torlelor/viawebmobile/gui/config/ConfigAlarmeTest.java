/*
 * Drives the alarm's configuration screens under Robolectric, then checks two things: the rows
 * each screen shows, and the JSON that AlarmeNaNuvem.naNuvem reads back from local.nuvem. Each
 * test builds its screens with AlarmeNaNuvem, acts through Telas taps, toggles and typed values,
 * and compares the screens' text lines. The cloud's version counters, versaoDiversos and
 * versaoInstalacao, show whether a change was uploaded, so a test can prove that nothing was sent.
 */
package torlelor.viawebmobile.gui.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.Telas;

/** Pre-selected partitions, partition boards, Direct address and port, and the limits of the counts and the port: from the alarm's configuration, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConfigAlarmeTest {

    /**
     * The JUnit rule gives each test a fresh local.nuvem, so no cloud state carries from one test
     * to the next.
     */
    @Rule
    public Telas.NuvemLocal local = new Telas.NuvemLocal();

    @Test
    public void particoesPreSelecionadasVaoParaANuvemSoQuandoMudam() throws Exception {
        Activity config = AlarmeNaNuvem.config(local.nuvem);
        Activity particoes = Telas.tocar(config, "Pré-selecionar partições");
        Telas.alternar(particoes, "Partição 1");
        Telas.alternar(particoes, "Partição 3");
        assertEquals(config, Telas.voltar(particoes));
        assertTrue(Telas.linhas(config), Telas.linhas(config).contains("Pré-selecionar partições | P1, P3"));
        JSONObject nuvem = AlarmeNaNuvem.naNuvem(local.nuvem);
        // Partição 1 and Partição 3 set the bits 1 and 4, so particoesSel reads 5.
        assertEquals(5, nuvem.getJSONObject("diversos").getInt("particoesSel"));

        // The screen is opened and left with no toggle, so the version read below must equal the
        // one read before.
        Telas.voltar(Telas.tocar(config, "Pré-selecionar partições"));
        assertEquals(nuvem.getInt("versaoDiversos"), AlarmeNaNuvem.naNuvem(local.nuvem).getInt("versaoDiversos"));
    }

    @Test
    public void quadroDeParticoesCriadoEditadoEOcultadoNoAlarme() throws Exception {
        Activity alarme = AlarmeNaNuvem.alarme(local.nuvem, null, null);
        Activity config = Telas.tocar(alarme, "Configurar alarme");
        // A new board screen is opened and left unchanged. The line check below lists only the P2
        // and P1 boards, so an untouched new board is not kept.
        Telas.voltar(Telas.tocar(config, "Criar novo quadro de partições"));
        Activity quadro = Telas.tocar(config, "Criar novo quadro de partições");
        Telas.alternar(quadro, "Partição 2");
        Telas.voltar(quadro);
        assertEquals(alarme, Telas.voltar(config));
        // The new board, holding P2, is listed above the alarm's existing board, which holds P1.
        assertTrue(Telas.linhas(alarme), Telas.linhas(alarme).contains("Desarmar | \nOffline | P2 | \nOffline | P1 | \nZonas"));

        // The board row is found by its text, and its item_edit action opens the board screen that
        // Telas.proximaTela returns.
        Telas.selecionar(alarme, R.id.item_edit, "Offline | P2");
        quadro = Telas.proximaTela(alarme);
        Telas.alternar(quadro, "Partição 4");
        Telas.voltar(quadro);
        // Toggling Partição 4 adds P4 to the same board as P2, so both show on one line.
        assertTrue(Telas.linhas(alarme), Telas.linhas(alarme).contains("Offline | P2 | Offline | P4 | \n"));

        // Hiding through the P4 row removes that whole board, P2 included. Only board 1, with
        // partition mask 1, is left on disk.
        Telas.selecionar(alarme, R.id.item_ocultar, "P4");
        assertFalse(Telas.linhas(alarme), Telas.linhas(alarme).contains("P2"));
        assertTrue(AlarmeNaNuvem.disco(alarme).contains("\"quadros\":[{\"idQuadro\":1,\"particoes\":1}]"));
    }

    /**
     * Sixteen-byte value passed as the second argument of AlarmeNaNuvem.alarme by the two tests
     * that read the Direct address and port rows. The other tests pass null there.
     */
    private static final byte[] CHAVE = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    @Test
    public void enderecoEPortaDoDirectVaoParaANuvem() throws Exception {
        Activity config = Telas.tocar(AlarmeNaNuvem.alarme(local.nuvem, CHAVE, null), "Configurar alarme");
        assertTrue(Telas.linhas(config), Telas.linhas(config).contains("Acesso Viaweb Direct | \nEndereço para acesso (internet) | 127.0.0.1 | \nPorta para acesso (internet) | 1733 | \n"));
        AlarmeNaNuvem.digitar(config, "Endereço para acesso (internet)", "127.0.0.2");
        AlarmeNaNuvem.digitar(config, "Porta para acesso (internet)", "1734");
        assertTrue(Telas.linhas(config), Telas.linhas(config).contains("Endereço para acesso (internet) | 127.0.0.2 | \nPorta para acesso (internet) | 1734 | \n"));
        JSONObject instalacao = AlarmeNaNuvem.naNuvem(local.nuvem).getJSONObject("instalacao");
        assertEquals("127.0.0.2", instalacao.getString("enderecoExt"));
        assertEquals(1734, instalacao.getInt("portaExt"));
        // Saving the address and port leaves temCloud at 1 in the installation section.
        assertEquals(1, instalacao.getInt("temCloud"));
    }

    @Test
    public void quantidadesEPortaForaDosLimitesNaoMudamNada() throws Exception {
        Activity config = Telas.tocar(AlarmeNaNuvem.alarme(local.nuvem, CHAVE, null), "Configurar alarme");
        // Snapshot taken before any bad value is typed, so the version counters can be compared
        // afterwards.
        JSONObject antes = AlarmeNaNuvem.naNuvem(local.nuvem);
        AlarmeNaNuvem.digitar(config, "Quantidade mínima de zonas", "0");
        // Both 0 and 257 are refused and the count stays at 32. 256, typed at the end, is taken,
        // so 256 is the highest accepted count.
        AlarmeNaNuvem.digitar(config, "Quantidade mínima de zonas", "257");
        // A user count of 0 is refused and the row keeps 200.
        AlarmeNaNuvem.digitar(config, "Quantidade mínima de usuários", "0");
        // 65536 is one past the highest TCP port, so the port row keeps 1733.
        AlarmeNaNuvem.digitar(config, "Porta para acesso (internet)", "65536");
        String linhas = Telas.linhas(config);
        assertTrue(linhas, linhas.contains("Quantidade mínima de zonas | 32 |"));
        assertTrue(linhas, linhas.contains("Quantidade mínima de usuários | 200 |"));
        assertTrue(linhas, linhas.contains("Porta para acesso (internet) | 1733 |"));
        JSONObject depois = AlarmeNaNuvem.naNuvem(local.nuvem);
        // Both counters are unchanged, so none of the refused values reached the cloud.
        assertEquals(antes.getInt("versaoDiversos"), depois.getInt("versaoDiversos"));
        assertEquals(antes.getInt("versaoInstalacao"), depois.getInt("versaoInstalacao"));

        // 256 is accepted and stored as qtdeZonas, which closes the range left open by the refused
        // 257.
        AlarmeNaNuvem.digitar(config, "Quantidade mínima de zonas", "256");
        assertEquals(256, AlarmeNaNuvem.naNuvem(local.nuvem).getJSONObject("diversos").getInt("qtdeZonas"));
    }
}
