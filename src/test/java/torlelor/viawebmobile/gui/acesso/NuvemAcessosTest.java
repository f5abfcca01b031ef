/*
 * Robolectric UI tests of an alarm's access screen. They drive the app through the Telas helpers
 * and run against the in-memory cloud of the NuvemLocal rule, reading accounts back with conta to
 * check what the app wrote. Six of the seven tests start from acessos(), which registers two
 * accounts and logs the first in with alarm 12345678. It then sends a verificarConfigs call for
 * the second account naming the same serial and opens the access list. The last test builds its
 * own setup and logs in as the second account instead.
 */
package torlelor.viawebmobile.gui.acesso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;

import androidx.appcompat.widget.PopupMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.Telas;

/** Who uses the alarm, invite, another user's position, copy settings, remove a user, one phone, my phones, owner by manual test. */
@RunWith(RobolectricTestRunner.class)
public class NuvemAcessosTest {

    /**
     * A rule field belongs to the test instance, which JUnit creates anew for each test method, so
     * accounts and panels registered in one test do not carry into the next.
     */
    @Rule
    public Telas.NuvemLocal local = new Telas.NuvemLocal();

    /**
     * Holds the first activity opened, so later steps can open the account screen or send another
     * phone's sync from it.
     */
    private Activity inicio;

    /** Ana owns 12345678 and Carlos added it on his phone: Ana's access screen. */
    private Activity acessos() throws Exception {
        local.nuvem.cadastrarUsuario("ana", "Ana", "ana@exemplo.com");
        local.nuvem.cadastrarUsuario("carlos", "Carlos", "carlos@exemplo.com");
        inicio = Telas.logarComAlarme(local.nuvem, "ana", "12345678");
        // The installation list names the same serial as the logged-in alarm, which is what makes
        // the second account appear under Outros usuários in the assertion that follows.
        Telas.outroCelular(inicio, "verificarConfigs", "{\"tokenCloud\":\"carlos\",\"instalacoes\":[{\"user\":\"12345678\",\"ativo\":81}]}");
        Activity alarme = Telas.tocar(inicio, "12345678");
        Telas.esperar();
        // Taps the OK button the alarm screen shows once it has loaded; the access item is tapped
        // only after that.
        Telas.tocarTexto(alarme, "OK");
        Activity acessos = Telas.tocar(alarme, "Acessos do aplicativo");
        Telas.esperar();
        return acessos;
    }

    @Test
    public void outrosUsuariosEConviteSoComEmail() throws Exception {
        Activity acessos = acessos();
        String antes = Telas.linhas(acessos);
        // The assertion compares whole rendered rows, so a change to the row layout or the label
        // text fails here, not only a missing user.
        assertTrue(antes, antes.contains("Outros usuários | \nCarlos | Cloud: carlos@exemplo.com | Usuário | \n"));
        // Confirming the invite with nothing typed must leave the rendered list exactly as before.
        Telas.tocar(acessos, "Convidar novo usuário");
        Telas.tocarTexto(acessos, "OK");
        Telas.esperar();
        assertEquals(antes, Telas.linhas(acessos));

        // With an address typed, the invite goes through and the address shows up in the list.
        Telas.tocar(acessos, "Convidar novo usuário");
        Telas.digitar(acessos, "bia@exemplo.com");
        Telas.tocarTexto(acessos, "OK");
        Telas.esperar();
        assertTrue(Telas.linhas(acessos), Telas.linhas(acessos).contains("bia@exemplo.com"));
    }

    @Test
    public void nivelDeAcessoDeUmUsuarioComum() throws Exception {
        Activity social = Telas.tocar(acessos(), "Carlos");
        Telas.esperar();
        assertTrue(Telas.linhas(social), Telas.linhas(social).contains("Nível de acesso | Usuário"));
    }

    @Test
    public void posicaoDeOutroUsuarioSoDe0a999() throws Exception {
        Activity social = Telas.tocar(acessos(), "Carlos");
        Telas.esperar();
        Telas.tocar(social, "Posição do usuário");
        // 1000 lies outside the 0 to 999 range named by the test, so nothing is stored; the
        // account must not gain a panicoUsuario key.
        Telas.digitar(social, "1000");
        Telas.tocarTexto(social, "OK");
        Telas.esperar();
        assertFalse(local.nuvem.conta("carlos"), local.nuvem.conta("carlos").contains("panicoUsuario"));
        Telas.tocar(social, "Posição do usuário");
        Telas.digitar(social, "12");
        Telas.tocarTexto(social, "OK");
        Telas.esperar();
        // 12 is accepted and appears both in the cloud account and on the row that shows the
        // position.
        assertTrue(local.nuvem.conta("carlos"), local.nuvem.conta("carlos").contains("\"panicoUsuario\":12"));
        assertTrue(Telas.linhas(social), Telas.linhas(social).contains("Posição do usuário (número da senha) | 12"));
    }

    @Test
    public void copiarConfiguracoesParaOutroUsuario() throws Exception {
        Activity acessos = acessos();
        assertFalse(local.nuvem.conta("carlos").contains("quadros"));
        Telas.tocar(acessos, "Enviar configurações para outro usuário");
        // The block is found by name in the screen's adapter, and its private popupMenu field is
        // read by reflection to inspect the items, so renaming that field breaks this test.
        CopiarSocialBloco bloco = (CopiarSocialBloco) ((BaseActivity) acessos).blocosAdapter.procurarBloco("CopiarSocialBloco");
        Field campo = CopiarSocialBloco.class.getDeclaredField("popupMenu");
        campo.setAccessible(true);
        Menu menu = ((PopupMenu) campo.get(bloco)).getMenu();
        // Exactly one target is offered, and it is the other user of this alarm.
        assertEquals(1, menu.size());
        assertEquals("Carlos", menu.getItem(0).getTitle());
        // Calls the listener directly instead of tapping the menu; the copied settings must then
        // reach the second account as a quadros list starting at idQuadro 1.
        bloco.onMenuItemClick(menu.getItem(0));
        Telas.esperar();
        assertTrue(local.nuvem.conta("carlos"), local.nuvem.conta("carlos").contains("\"quadros\":[{\"idQuadro\":1"));
    }

    @Test
    public void removerOutroUsuarioDoAlarme() throws Exception {
        Activity acessos = acessos();
        // Selects the Carlos row and applies the item_excluir_x action; endsWith checks only that
        // the installation list ends empty and leaves the rest of the JSON free.
        Telas.selecionar(acessos, R.id.item_excluir_x, "Carlos");
        Telas.esperar();
        assertFalse(Telas.linhas(acessos), Telas.linhas(acessos).contains("Carlos"));
        assertTrue(local.nuvem.conta("carlos"), local.nuvem.conta("carlos").endsWith("\"instalacoes\":[]}"));
    }

    @Test
    public void bloquearOAlarmeNoCelularDeOutroUsuario() throws Exception {
        Activity social = Telas.tocar(acessos(), "Carlos");
        Telas.esperar();
        Activity celular = Telas.tocar(social, "Celular de carlos");
        Telas.esperar();
        Telas.tocar(celular, "Bloquear");
        Telas.esperar();
        // The block is only seen on the second account's next sync, so the reply to that
        // verificarConfigs call must carry dispBloqueado 1.
        String sync = Telas.outroCelular(inicio, "verificarConfigs", "{\"tokenCloud\":\"carlos\",\"instalacoes\":[]}").toString();
        assertTrue(sync, sync.contains("\"dispBloqueado\":1"));
    }

    @Test
    public void meusCelularesExcluiOutroMasNaoEste() throws Exception {
        acessos();
        Activity conta = Telas.tocar(inicio, "Ana");
        Telas.esperar();
        // Two rows are selected for deletion, the other phone and the row labelled Robolectric;
        // only the first leaves the account, and the second stays listed.
        Telas.selecionar(conta, R.id.item_excluir_x, "Celular de ana", "Robolectric");
        Telas.esperar();
        assertFalse(local.nuvem.conta("ana"), local.nuvem.conta("ana").contains("celular-de-ana"));
        assertTrue(Telas.linhas(conta).contains("Robolectric"));
    }

    @Test
    public void tornarSeProprietarioPorTesteManual() throws Exception {
        // The panel is registered with the cloud before login, here with the second account logged
        // in and both accounts synced with the same serial before the app syncs.
        local.nuvem.registrarPainel("12345678", null, 1733, campos -> null);
        inicio = Telas.logarCloud("carlos");
        Telas.outroCelular(inicio, "verificarConfigs", "{\"tokenCloud\":\"ana\",\"instalacoes\":[{\"user\":\"12345678\",\"ativo\":81}]}");
        Telas.outroCelular(inicio, "verificarConfigs", "{\"tokenCloud\":\"carlos\",\"instalacoes\":[{\"user\":\"12345678\",\"ativo\":81}]}");
        Telas.tocar(inicio, "Sincronizar com a nuvem");
        Telas.esperar();
        Activity alarme = Telas.tocar(inicio, "12345678");
        Telas.esperar();
        Telas.tocarTexto(alarme, "OK");
        Activity acessos = Telas.tocar(alarme, "Acessos do aplicativo");
        Telas.esperar();
        // The row whose text starts with "Usuário | " opens the logged-in account's own entry.
        Activity eu = Telas.tocar(acessos, "Usuário | ");
        // The manual test is recorded for the serial before the ownership request. After that
        // request the account must hold permissoes 127 and the screen must say ownership is
        // already held.
        local.nuvem.testeManual("12345678");
        Telas.tocar(eu, "Tornar-se proprietário do alarme");
        Telas.esperar();
        assertTrue(local.nuvem.conta("carlos"), local.nuvem.conta("carlos").contains("\"permissoes\":127"));
        assertTrue(Telas.linhas(eu), Telas.linhas(eu).contains("Você já é proprietário"));
    }
}
