/*
 * Edits the notification categories of a logged-in installation and checks the results in
 * MemoryStorage rather than in a cloud, since this class has no cloud rule. Each test goes through
 * categorias, which logs in with the given channels and opens the category list. The tests then
 * check the stored channel fields and the precisaSincronizar flag, which shows the change still
 * has to be synced.
 */
package torlelor.viawebmobile.gui.confignotif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torlelor.viawebmobile.config.ChannelData;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.config.MemoryStorage;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.gui.inicio.InicioActivity;

/** Notification categories, from the alarm's configuration; their limit of 10, and a partition filter of none meaning all. */
@RunWith(RobolectricTestRunner.class)
public class CategoriasTest {

    /**
     * Logs in with one installation, user 1234ABCD named Casa with owner 1, whose channels are the
     * given JSON objects. It then opens the home screen, taps its OK, and goes through Casa and
     * Configurar alarme to the category list.
     */
    private static Activity categorias(String channels) throws Exception {
        Telas.usuarioLogado("{\"instalacoes\":[{\"user\":\"1234ABCD\",\"instalacao\":{\"nomeEqto\":\"Casa\",\"owner\":1},"
                + "\"channels\":[" + channels + "]}]}");
        Activity inicio = Telas.abrir(InicioActivity.class, null);
        Telas.tocarTexto(inicio, "OK");
        return Telas.tocar(Telas.tocar(Telas.tocar(inicio, "Casa"), "Configurar alarme"), "Configurar notificações");
    }

    @Test
    public void novaCategoriaComNomeSomEFiltroFicaNaInstalacao() throws Exception {
        Activity categorias = categorias("{\"idChannel\":1,\"nome\":\"\",\"somNotif\":\"viaweb\"}");
        Activity categoria = Telas.tocar(categorias, "Adicionar categoria de notificação");
        Telas.tocar(categoria, "Nome da categoria");
        // The name is typed into a dialog and confirmed with OK.
        Telas.digitar(categoria, "Portas");
        Telas.tocarTexto(categoria, "OK");
        Activity som = Telas.tocar(categoria, "Som da notificação");
        Telas.tocar(som, "Ting");
        assertEquals(categoria, Telas.voltar(som));
        Activity filtros = Telas.tocar(categoria, "Filtro de eventos");
        Telas.alternar(filtros, "Testes");
        assertEquals(categoria, Telas.voltar(filtros));
        String linhas = Telas.linhas(categoria);
        assertTrue(linhas, linhas.contains("Nome da categoria | Portas"));
        assertTrue(linhas, linhas.contains("Som da notificação | Ting"));
        // With Testes turned off, the other seven filters are listed.
        assertTrue(linhas, linhas.contains("Filtro de eventos | Alarmes, Supervisão, Falhas, Desarme, Exclusão, E7xx, E8xx"));

        assertEquals(categorias, Telas.voltar(categoria));
        assertTrue(Telas.linhas(categorias).contains("Portas | Ting"));
        InstalacaoData install = MemoryStorage.getInstance().getConfig().alarmes.get("1234ABCD");
        // The new category may sit at index 0 or index 1, so it is picked by its name.
        ChannelData nova = install.channels.valueAtIndex(0).getNome().equals("Portas") ? install.channels.valueAtIndex(0) : install.channels.valueAtIndex(1);
        // The sound is stored in lower case, ting, though the screen shows Ting.
        assertEquals("ting", nova.getSomNotif());
        // 0xDF is 0xFF with the 0x20 bit cleared: the one filter turned off.
        assertEquals(0xDF, nova.getFiltroEvento().intValue());
        assertTrue(MemoryStorage.getInstance().getConfig().precisaSincronizar());
    }

    @Test
    public void filtroSemNenhumaParticaoValeTodasMesmoSemPlus() throws Exception {
        // The default category starts with particoesFiltro 1, that is, partition 1 only.
        Activity categoria = Telas.tocar(categorias("{\"idChannel\":1,\"nome\":\"\",\"particoesFiltro\":1}"), "Notificação padrão");
        Activity particoes = Telas.tocar(categoria, "Filtro de partições");
        Telas.alternar(particoes, "Partição 1");
        assertEquals(categoria, Telas.voltar(particoes));
        ChannelData canal = MemoryStorage.getInstance().getConfig().alarmes.get("1234ABCD").channels.valueAtIndex(0);
        // Turning Partição 1 off leaves a mask of 0, which is stored as 0xFF, meaning all
        // partitions, even without Plus.
        assertEquals(0xFF, canal.getParticoesFiltro().intValue());
        assertTrue(MemoryStorage.getInstance().getConfig().precisaSincronizar());
    }

    @Test
    public void dezCategoriasNaoDeixamAdicionarOutra() throws Exception {
        StringBuilder dez = new StringBuilder();
        // Builds ten channels, C1 to C10, with ids 1 to 10.
        for (int i = 1; i <= 10; i++) dez.append(i > 1 ? "," : "").append("{\"idChannel\":").append(i).append(",\"nome\":\"C").append(i).append("\"}");
        Activity categorias = categorias(dez.toString());
        // With ten categories, tapping the add row opens no screen, so Telas.tocar returns null.
        assertEquals(null, Telas.tocar(categorias, "Adicionar categoria de notificação"));
    }
}
