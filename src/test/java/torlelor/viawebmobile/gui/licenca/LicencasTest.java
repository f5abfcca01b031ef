package torlelor.viawebmobile.gui.licenca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateFormat;

import com.android.billingclient.api.ProxyBillingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.gui.inicio.InicioActivity;

/** Licences (the ways in), buying Plus, a purchase picked up on start: against the Play Store's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LicencasTest {

    /**
     * One installation, 1234ABCD named Casa, with two partitions. The %s is filled in after the
     * instalacao object, so an empty string means no licence fields and ",\"licencas\":[...]" adds
     * them.
     */
    static final String CONFIG = "{\"instalacoes\":[{\"user\":\"1234ABCD\",\"instalacao\":{\"nomeEqto\":\"Casa\",\"owner\":1,\"qtdeParticoes\":2}%s}]}";
    /**
     * The Plus product row that every licence screen is expected to end with.
     */
    static final String PLUS = "Plus por 1 ano (Viaweb Mobile) | Viaweb Plus para um alarme durante 365 dias | R$ 119,90 | \n";

    @Rule
    public Telas.LojaLocal loja = new Telas.LojaLocal();

    private static Activity inicio(String licencas) throws Exception {
        Telas.usuarioLogado(String.format(CONFIG, licencas));
        return Telas.abrir(InicioActivity.class, null);
    }

    private static Activity licencas() throws Exception {
        // Goes from the start screen through the Casa alarm to its subscriptions and licences
        // screen.
        return Telas.tocar(Telas.tocar(inicio(""), "Casa"), "Assinaturas e licenças");
    }

    static String data(Activity a, long segundos) {
        // Takes seconds since the epoch and formats the date with the device's date format, so
        // expected text matches what the screen renders. For example, 86400 becomes the date of
        // 1970-01-02 in the local zone.
        return DateFormat.getDateFormat(a).format(new Date(segundos * 1000));
    }

    @Test
    public void licencaExpiradaRenovaPelaTelaInicialSemOferecerOutraDemonstracao() throws Exception {
        // A demo licence (tipo 0) that expired ten days ago, that is 864000 seconds. The renewal
        // screen lists it with that date and shows no row to request another demo.
        long expirou = System.currentTimeMillis() / 1000 - 10 * 86400;
        Activity inicio = inicio(",\"licencas\":[{\"idLicenca\":7,\"tipo\":0,\"validade\":" + expirou + "}]");
        Telas.tocarTexto(inicio, "Licença expirou. Toque para renovar.");
        Activity licencas = Telas.proximaTela(inicio);
        assertEquals(LicencasActivity.class, licencas.getClass());
        assertEquals("Assinatura Demonstração | Assinatura válida até " + data(licencas, expirou) + " | \n" + PLUS, Telas.linhas(licencas));
    }

    @Test
    public void notificacoesSemLicencaOferecemAssinarQueAbreAsLicencas() throws Exception {
        Activity config = Telas.tocar(Telas.tocar(inicio(""), "Casa"), "Configurar alarme");
        Telas.alternar(config, "Receber notificações");
        assertEquals("Exclusivo para assinantes Plus | Assinatura Plus | Cancelar | ", Telas.janela(config));
        Telas.tocarTexto(config, "Assinatura Plus");
        Activity licencas = Telas.proximaTela(config);
        assertEquals(LicencasActivity.class, licencas.getClass());
        // Without any licence, the screen opens with the demo request row above Plus.
        assertEquals("Solicitar demonstração gratuita de 30 dias | \n" + PLUS, Telas.linhas(licencas));
    }

    @Test
    public void comprarPlusAbreOGooglePlayQueTerminaSemPagamento() throws Exception {
        Activity licencas = licencas();
        Activity compra = Telas.tocar(licencas, "Plus por 1 ano");
        assertEquals(ProxyBillingActivity.class, compra.getClass());

        assertSame(licencas, Telas.lojaResponde(compra, loja.loja));
        List<String> pedidos = loja.loja.pedidos();
        assertEquals(List.of("getBuyIntent plus365 -> 0", "compra plus365 -> 1"), pedidos.subList(pedidos.size() - 2, pedidos.size()));
        assertEquals("Solicitar demonstração gratuita de 30 dias | \n" + PLUS, Telas.linhas(licencas));
        assertEquals("", Telas.janela(licencas));
    }

    @Test
    public void compraEmAndamentoBloqueiaOutraAteSerCancelada() throws Exception {
        Activity licencas = licencas();
        // A second tap before the store screen opens must neither request another buy intent nor
        // start another screen. Only after the first purchase ends can a new tap go through.
        Telas.tocarTexto(licencas, "Plus por 1 ano (Viaweb Mobile)");
        Telas.tocarTexto(licencas, "Plus por 1 ano (Viaweb Mobile)");
        Activity compra = Telas.proximaTela(licencas);
        assertEquals(1, loja.loja.pedidos().stream().filter(p -> p.startsWith("getBuyIntent")).count());
        assertEquals(null, Telas.proximaTela(licencas));

        Telas.lojaResponde(compra, loja.loja);
        assertEquals(ProxyBillingActivity.class, Telas.tocar(licencas, "Plus por 1 ano").getClass());
        assertEquals(2, loja.loja.pedidos().stream().filter(p -> p.startsWith("getBuyIntent")).count());
    }

    @Test
    public void compraPagaComOAppFechadoEhVistaAoIniciarMasSemAssinaturaDoGoogleNaoViraLicenca() throws Exception {
        loja.loja.aceitarPagamentos();
        Activity compra = Telas.tocar(licencas(), "Plus por 1 ano");
        // Keeps the intent that the billing proxy started for a result, so that the payment can
        // later be made on it with the app closed.
        Intent telaDaLoja = Shadows.shadowOf(compra).getNextStartedActivityForResult().intent;
        // The app's process ends while the Play Store's purchase screen is open; there the user pays.
        Telas.usuarioLogado(null);
        loja.loja.telaDeCompra(telaDaLoja);
        // Turns logging on so that the start-up purchase check writes log.txt.
        RuntimeEnvironment.getApplication().getSharedPreferences("Log", 0).edit().putBoolean("habilitado", true).commit();

        Activity inicio = Telas.abrir(InicioActivity.class, null);
        List<String> pedidos = loja.loja.pedidos();
        // On start the app's latest store request is a query of in-app purchases. The log shows
        // that the returned purchase failed its signature check and no licence was created, so the
        // demo offer is still shown.
        assertEquals("getPurchases inapp -> 1", pedidos.get(pedidos.size() - 1));
        String log = new String(Files.readAllBytes(new File(inicio.getFilesDir(), "log.txt").toPath()));
        assertTrue(log, log.contains("Erro verificando compras: assinatura nao confere"));
        assertFalse(log.contains("criando licenca"));
        assertEquals("Solicitar demonstração gratuita de 30 dias | \n" + PLUS, Telas.linhas(Telas.tocar(Telas.tocar(inicio, "Casa"), "Assinaturas e licenças")));
    }
}
