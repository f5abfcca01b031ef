/*
 * Drives the cloud account's logout paths under Robolectric, each test logged in as "ana" against
 * the rule's local cloud. sairPor opens the user screen, taps a row, confirms if asked and hands
 * that screen's result to the start screen, which then does the logout. The tests check the start
 * screen's window, whether configana.json remains and what the cloud keeps for the account. The
 * blocked-login tests make the cloud block this phone and then meet the block through a sync.
 */
package torlelor.viawebmobile.gui.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;

import torlelor.viawebmobile.config.MemoryStorage;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.inicio.InicioActivity;
import torlelor.viawebmobile.service.ComunicadorSite;
import torlelor.viawebmobile.util.JsonObject;

/** Logout, logout and erase, delete the account; a login blocked from another phone forces the logout. */
@RunWith(RobolectricTestRunner.class)
public class NuvemSocialTest {

    /**
     * JUnit makes a new test instance, and so a new local cloud, for each test; conta gives an
     * account's JSON, or null once the account is deleted.
     */
    @Rule
    public Telas.NuvemLocal local = new Telas.NuvemLocal();

    /** My account's screen, the tap on one of its rows, its confirmation if it asks, and the result back on the start screen. */
    private static void sairPor(InicioActivity inicio, String linha, String confirmar) {
        Activity social = Telas.tocar(inicio, "Usuário");
        Telas.esperar();
        Telas.tocar(social, linha);
        if (confirmar != null) Telas.tocarTexto(social, confirmar);
        // Robolectric does not deliver a finished activity's result to the activity that started
        // it, so the user screen's result code and data are passed to the start screen by hand.
        inicio.onActivityResult(8932, Shadows.shadowOf(social).getResultCode(), Shadows.shadowOf(social).getResultIntent());
        Telas.esperar();
    }

    private static File config(Activity a) {
        return new File(a.getFilesDir(), "configana.json");
    }

    @Test
    public void trocarUsuarioGuardaOConfigEApagarDadosNao() throws Exception {
        InicioActivity inicio = (InicioActivity) Telas.logarCloud("ana");
        sairPor(inicio, "Trocar usuário", null);
        assertEquals("Google | Apple | Cloud | ", Telas.janela(inicio));
        assertTrue(config(inicio).exists());
        // Switching user keeps the local file but leaves the cloud account of ana with an empty
        // phone list; the account JSON is the failure message.
        assertTrue(local.nuvem.conta("ana"), local.nuvem.conta("ana").contains("\"celulares\":[]"));

        inicio = (InicioActivity) Telas.logarCloud("ana");
        sairPor(inicio, "Apagar dados e trocar usuário", null);
        assertEquals("Google | Apple | Cloud | ", Telas.janela(inicio));
        assertFalse(config(inicio).exists());
    }

    @Test
    public void excluirContaApagaNaNuvemEPedeOsTermosDeNovo() throws Exception {
        InicioActivity inicio = (InicioActivity) Telas.logarCloud("ana");
        sairPor(inicio, "Excluir conta de usuário", "Excluir");
        assertEquals(null, local.nuvem.conta("ana"));
        // The privacy agreement file now holds 0, and the start screen shows the terms of use
        // again.
        assertEquals("0", new String(Files.readAllBytes(new File(inicio.getFilesDir(), "privacy_agreement.txt").toPath())));
        assertTrue(Telas.janela(inicio), Telas.janela(inicio).contains("Eu concordo com os termos de uso"));
    }

    /** Another phone of "ana" blocks this phone's login. */
    private void bloquearEsteCelular(Activity a) throws Exception {
        // tokenAlterar names the phone whose access changes; this phone's own FCM token from the
        // config makes the block land here and not on another phone.
        String token = MemoryStorage.getInstance().getConfig().tokenFCM;
        new ComunicadorSite(((torlelor.viawebmobile.gui.BaseActivity) a).log, a).gerenciarAcessos(new JsonObject(
                "{\"tokenCloud\":\"ana\",\"token\":\"celular-de-ana\",\"tokenAlterar\":\"" + token + "\",\"sistemaAlterar\":\"Android\",\"loginBloqueado\":1}"));
    }

    @Test
    public void loginBloqueadoNoInicioFazLogoutEApagaOConfig() throws Exception {
        Activity inicio = Telas.logarCloud("ana");
        bloquearEsteCelular(inicio);
        Telas.tocar(inicio, "Sincronizar com a nuvem");
        Telas.esperar();
        assertTrue(Telas.janela(inicio), Telas.janela(inicio).contains("Login bloqueado"));
        Telas.tocarTexto(inicio, "OK");
        Telas.esperar();
        assertEquals("Google | Apple | Cloud | ", Telas.janela(inicio));
        assertFalse(config(inicio).exists());
    }

    @Test
    public void loginBloqueadoEmOutraTelaAbreOInicioQueFazOLogout() throws Exception {
        Activity inicio = Telas.logarCloud("ana");
        Activity social = Telas.tocar(inicio, "Usuário");
        bloquearEsteCelular(inicio);
        // Here the block is met from the user screen, through its refresh menu item, and the
        // logout has to go through a new start screen that the user screen opens.
        Shadows.shadowOf(social).clickMenuItem(R.id.item_refresh);
        Telas.esperar();
        assertTrue(Telas.janela(social), Telas.janela(social).contains("Login bloqueado"));
        while (Telas.janela(social).contains("Login bloqueado")) Telas.tocarTexto(social, "OK"); // the sync's, and the phone list's
        Activity novoInicio = Telas.proximaTela(social);
        Telas.esperar();
        assertEquals("Google | Apple | Cloud | ", Telas.janela(novoInicio));
        assertFalse(config(inicio).exists());

        // logged in again, the screen created anew (a rotation) does not log out again
        Robolectric.buildActivity(InicioActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("viawebmobile://login?id=ana&name=Cloud"))).setup();
        Telas.esperar();
        // Building again with the intent the logout's start screen got stands for the system
        // recreating it; no window may show, and the config the new login wrote must stay.
        Activity recriado = Robolectric.buildActivity(InicioActivity.class, novoInicio.getIntent()).setup().get();
        Telas.esperar();
        assertEquals("", Telas.janela(recriado));
        assertTrue(config(inicio).exists());
    }
}
