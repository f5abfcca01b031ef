package torlelor.viawebmobile.gui.inicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import torlelor.viawebmobile.gui.Telas;

/** Terms of use, login, about, the app's settings: from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    /**
     * Builds, creates and resumes InicioActivity with the given intent, where null means a plain
     * launch. It then waits through Telas.esperar so that work the activity queued on start has
     * run before a test reads its screen.
     */
    private static Activity iniciar(Intent intent) {
        Activity inicio = Robolectric.buildActivity(InicioActivity.class, intent).setup().get();
        Telas.esperar();
        return inicio;
    }

    @Test
    public void termosDeUsoLiberamOBotaoSoComACaixaMarcadaEAbremOLogin() throws Exception {
        // With no agreement file present, the start shows the terms dialog, whose Próximo button
        // stays disabled until its box is ticked.
        Telas.iniciarProcesso();
        Activity inicio = iniciar(null);
        assertEquals("[ ] Eu concordo com os termos de uso | Próximo (desabilitado) | ", Telas.janela(inicio));
        Telas.tocarTexto(inicio, "Eu concordo com os termos de uso");
        Telas.tocarTexto(inicio, "Próximo");
        Telas.esperar();
        assertEquals("[ ] Eu concordo com a política de privacidade | Concordar (desabilitado) | ", Telas.janela(inicio));
        Telas.tocarTexto(inicio, "Eu concordo com a política de privacidade");
        Telas.tocarTexto(inicio, "Concordar");
        Telas.esperar();

        // Accepting the privacy policy records the consent as the text "1" in
        // privacy_agreement.txt, after which the login choices replace the dialogs.
        File aceite = new File(inicio.getFilesDir(), "privacy_agreement.txt");
        assertEquals("1", new String(Files.readAllBytes(aceite.toPath())));
        assertEquals("Google | Apple | Cloud | ", Telas.janela(inicio));
    }

    @Test
    public void loginCloudVoltaPeloLinkEMostraATelaInicial() throws Exception {
        Telas.iniciarProcesso();
        // Writing the same "1" that consent leaves behind skips both agreement dialogs, so the
        // first screen offers the login choices at once.
        Telas.gravar(new File(RuntimeEnvironment.getApplication().getFilesDir(), "privacy_agreement.txt"), "1");
        Activity inicio = iniciar(null);
        Telas.tocarTexto(inicio, "Cloud");
        Telas.esperar();
        // Cloud login leaves the app for a browser, and the URL it opens carries
        // state=viawebmobile.
        Intent navegador = Shadows.shadowOf(inicio).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        assertTrue(navegador.getDataString(), navegador.getDataString().endsWith("?state=viawebmobile"));

        // The browser's return is simulated by launching a new activity on the app's own scheme.
        // Its id is stored unchanged as idSocial in the "BaseActivity" preferences, and the login
        // buttons are gone.
        Activity logado = iniciar(new Intent(Intent.ACTION_VIEW, Uri.parse("viawebmobile://login?id=tk-cloud-1&name=Cloud")));
        String linhas = Telas.linhas(logado);
        assertTrue(linhas, linhas.contains("Usuário | Cloud:"));
        assertTrue(linhas, linhas.contains("Configurações"));
        assertFalse(Telas.janela(logado).contains("Google"));
        assertEquals("tk-cloud-1", logado.getSharedPreferences("BaseActivity", 0).getString("idSocial", null));
    }

    @Test
    public void loginAppleConfereOTokenComAChaveGuardada() throws Exception {
        Telas.iniciarProcesso();
        Telas.gravar(new File(RuntimeEnvironment.getApplication().getFilesDir(), "privacy_agreement.txt"), "1");
        KeyPair par = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        RSAPublicKey publica = (RSAPublicKey) par.getPublic();
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Publishes the fresh RSA public key as a one-entry JWK set with kid "k1", the same kid
        // the token's header names, so the app can pick that key to check the signature.
        String jwks = "{\"keys\":[{\"kty\":\"RSA\",\"kid\":\"k1\",\"use\":\"sig\",\"alg\":\"RS256\",\"n\":\""
                + b64.encodeToString(publica.getModulus().toByteArray()) + "\",\"e\":\"" + b64.encodeToString(publica.getPublicExponent().toByteArray()) + "\"}]}";
        // commit() writes synchronously, so the key set is in the "SignInWithApple" preferences
        // before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("SignInWithApple", 0).edit().putString("appleAuthKeys", jwks).commit();
        // The token is signed RS256 with the matching private key and expires 600000 ms, that is
        // ten minutes, from now. Unlike the Cloud case, the test expects its subject,
        // apple-user-7, to become idSocial rather than the token itself.
        String jwt = Jwts.builder().setHeaderParam("kid", "k1").setSubject("apple-user-7")
                .setExpiration(new Date(System.currentTimeMillis() + 600000)).signWith(par.getPrivate(), SignatureAlgorithm.RS256).compact();

        Activity logado = iniciar(new Intent(Intent.ACTION_VIEW, Uri.parse("viawebmobile://login?id=" + jwt + "&name=Apple")));
        Telas.esperar();
        assertTrue(Telas.linhas(logado), Telas.linhas(logado).contains("Usuário | Apple:"));
        assertEquals("apple-user-7", logado.getSharedPreferences("BaseActivity", 0).getString("idSocial", null));
    }

    @Test
    public void loginGoogleChegaATelaDeLoginDoGoogle() throws Exception {
        Telas.iniciarProcesso();
        Telas.gravar(new File(RuntimeEnvironment.getApplication().getFilesDir(), "privacy_agreement.txt"), "1");
        Activity inicio = iniciar(null);
        Telas.tocarTexto(inicio, "Google");
        Telas.esperar();
        Intent google = Shadows.shadowOf(inicio).getNextStartedActivity();
        // Google login is checked only as far as the Play services sign-in activity being started.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", google.getComponent().getClassName());
    }

    @Test
    public void sobreAbreOSiteEConfiguracoesGravamOTCPNoDisco() throws Exception {
        // A user already logged in with an empty config "{}" lands straight on the main start
        // screen.
        Telas.usuarioLogado("{}");
        Activity inicio = iniciar(null);
        // The about entry hands tocar no screen of the app's own; what it starts instead is a VIEW
        // intent to an http address.
        assertEquals(null, Telas.tocar(inicio, "VIAWEB Mobile"));
        Intent site = Shadows.shadowOf(inicio).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertTrue(site.getDataString().startsWith("http"));

        Activity config = Telas.tocar(inicio, "Configurações");
        // The RTSP-over-TCP option starts ticked. One toggle followed by a wait must leave
        // "rtspTcp":0 in config.json on disk.
        assertEquals("Preferir RTSP sobre TCP | Se TCP falhar, tenta UDP depois | [x] \n", Telas.linhas(config));
        Telas.alternar(config, "Preferir RTSP sobre TCP");
        Telas.esperar();
        String json = new String(Files.readAllBytes(new File(config.getFilesDir(), "config.json").toPath()));
        assertTrue(json, json.contains("\"rtspTcp\":0"));
    }
}
