package torlelor.viawebmobile;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import standin.LojaPlay;
import standin.Nuvem;
import standin.Painel;
import torlelor.viawebmobile.config.MemoryStorage;
import torlelor.viawebmobile.util.CommonCrypto;
import torlelor.viawebmobile.gui.ComPainel;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.gui.inicio.InicioActivity;

/**
 * The host that starts the app, as a phone's launcher does, under Robolectric: README's start command.
 * -Dpassos="a;b;..." taps, one after another, the view that shows each text; "texto:X" types X into the open
 * window's (or screen's) field; "caixa:X" taps the switch or box of the row that shows X; "link:URI" opens the deep link; "voltar" presses back; "esperar" waits a little longer;
 * "teste:SERIE" is the manual test of a panel started by -Dpaineis=SERIE,... (the panel stand-in, known to the cloud stand-in). Each screen is printed and
 * drawn to run/tela-N.png; the app's data (files, preferences) lives in run/dados between runs. -Drede=wifi puts the phone
 * on a Wi-Fi network (mobile data otherwise). The Play Store's billing
 * service is the stand-in standin.LojaPlay: its purchase screen answers at once (no one pays here).
 * Each notification posted is printed: "notificacao:N" taps the N-th; "log:1" and "log:2" have the cloud ask the login to keep and
 * to send its log (printed when it arrives); "celular" registers another phone of the login in the cloud ("Celular de outro");
 * "segurar:X" holds the view that shows X; "arrastar:X>Y" drags the row X onto Y's place; "icone:N" taps the picker's Nth icon;
 * "sensor:SERIE:N" opens zone N's sensor on that panel stand-in (an armed partition fires: event 1130, pushed by the cloud).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Executar {

    private static final Path PASTA = new File(System.getProperty("executar.pasta", "run")).getAbsoluteFile().toPath();
    private final Nuvem nuvem = new Nuvem();
    private Activity tela;
    private int numero;
    private LojaPlay loja;
    private final List<Painel> paineis = new ArrayList<>();
    private final List<Notification> notificacoes = new ArrayList<>();
    private int logsVistos;

    @Test
    public void executar() throws Exception {
        Path dados = RuntimeEnvironment.getApplication().getFilesDir().getParentFile().toPath();
        copiar(PASTA.resolve("dados"), dados);
        Telas.iniciarProcesso();
        loja = Telas.registrarLoja();
        System.setProperty("viawebmobile.servidor", nuvem.iniciar());
        for (String serie : System.getProperty("paineis", "").split(","))
            if (!serie.trim().isEmpty()) ligarPainel(serie.trim());
        boolean wifi = "wifi".equals(System.getProperty("rede"));
        if (wifi) ComPainel.rede(NetworkCapabilities.TRANSPORT_WIFI);
        // The Wi-Fi is this machine's loopback network (lo, 127.0.0.0/8), where every host of the run is, the panels too.
        if (wifi) ComPainel.wifi("lo", 0x0100007F, 0x000000FF, 0x0100007F);
        try {
            abrir(new Intent(RuntimeEnvironment.getApplication(), InicioActivity.class).setAction(Intent.ACTION_MAIN));
            if (wifi) ComPainel.naRedeDoWifi("127.0.0.1");
            for (String passo : System.getProperty("passos", "").split(";")) {
                if (passo.trim().isEmpty()) continue;
                System.out.println("\n>>> " + passo.trim());
                passo(passo.trim());
            }
        } finally {
            if (tela != null) Telas.home(tela);
            nuvem.parar();
            for (Painel painel : paineis) painel.parar();
            copiar(dados, PASTA.resolve("dados"));
        }
    }

    /**
     * A panel on this machine, known to the cloud with its key and external address 127.0.0.1 at its UDP port; its
     * events go to the cloud (no key for a serial of -DsemChave; its clock off by -DdesvioRelogio seconds). Discovery
     * and the module's web page are pointed at the first one.
     */
    private void ligarPainel(String serie) throws Exception {
        byte[] chave = Arrays.asList(System.getProperty("semChave", "").split(",")).contains(serie) ? null : Arrays.copyOf(CommonCrypto.sha256(serie.getBytes(StandardCharsets.UTF_8)), 16);
        Painel painel = new Painel(serie, chave);
        painel.desvioRelogio = Long.getLong("desvioRelogio", 0) * 1000;
        int porta = painel.iniciarUdp();
        int web = painel.iniciarWeb();
        painel.setOuvinteEventos(nuvem::adicionarEvento);
        nuvem.registrarPainel(serie, chave, porta, painel::executar);
        if (paineis.isEmpty()) {
            System.setProperty("viawebmobile.descoberta", "127.0.0.1:" + porta);
            System.setProperty("viawebmobile.portaWeb", String.valueOf(web));
        }
        paineis.add(painel);
        System.out.println("Painel " + serie + ": UDP 127.0.0.1:" + porta + ", página 127.0.0.1:" + web);
    }

    private void passo(String passo) throws Exception {
        if (passo.startsWith("link:")) {
            abrir(new Intent(Intent.ACTION_VIEW, Uri.parse(passo.substring(5))).setClass(RuntimeEnvironment.getApplication(), InicioActivity.class));
            return;
        }
        if (passo.equals("voltar")) tela.onBackPressed();
        else if (passo.equals("esperar")) Telas.esperar();
        else if (passo.startsWith("teste:")) nuvem.testeManual(passo.substring(6));
        else if (passo.startsWith("notificacao:")) tela = Telas.abrir(InicioActivity.class, Shadows.shadowOf(notificacoes.get(Integer.parseInt(passo.substring(12)) - 1).contentIntent).getSavedIntent());
        else if (passo.startsWith("sensor:")) paineis.stream().filter(p -> p.numSerie.equals(passo.split(":")[1].toLowerCase())).findFirst().get().abrirZona(Integer.parseInt(passo.split(":")[2]));
        else if (passo.startsWith("log:")) nuvem.ativarLog(MemoryStorage.getInstance().getConfig().gerarJSONSocial().getString("tokenUser"), Integer.parseInt(passo.substring(4)));
        else if (passo.equals("celular")) Telas.outroCelular(tela, "verificarConfigs", "{\"tokenCloud\":\"outro\",\"tokenUser\":\""
                + MemoryStorage.getInstance().getConfig().gerarJSONSocial().getString("tokenUser") + "\",\"instalacoes\":[]}");
        else if (passo.startsWith("texto:")) Telas.digitar(tela, passo.substring(6));
        else if (passo.startsWith("caixa:")) Telas.alternar(tela, passo.substring(6));
        else if (passo.startsWith("arrastar:")) Telas.arrastar(tela, passo.substring(9).split(">")[0], passo.substring(9).split(">")[1]);
        else if (passo.startsWith("icone:")) Telas.tocarIcone(tela, Integer.parseInt(passo.substring(6)));
        else if (passo.startsWith("segurar:")) ComPainel.segurar(tela, passo.substring(8));
        else Telas.tocarTexto(tela, passo);
        Telas.esperar();
        ShadowActivity.IntentForResult fora = Shadows.shadowOf(tela).peekNextStartedActivityForResult();
        Activity proxima = Telas.proximaTela(tela);
        if (proxima == null && fora != null) {
            Shadows.shadowOf(tela).getNextStartedActivityForResult();
            System.out.println("O app abre fora dele: " + fora.intent.getAction() + " "
                    + (fora.intent.getComponent() != null ? fora.intent.getComponent().flattenToShortString() : fora.intent.getDataString()));
        }
        if (proxima == null && tela.isFinishing()) {
            proxima = Telas.fechada(tela);
            System.out.println(proxima == tela ? "O app fechou" : "A tela fechou");
        }
        if (proxima != null) tela = proxima;
        // a screen that opens another as it starts (the alarm a notification opens, then its zone's camera): that one too
        while (proxima != null && (proxima = Telas.proximaTela(tela)) != null) { mostrar(); tela = proxima; }
        ShadowActivity.IntentForResult compra = Shadows.shadowOf(tela).peekNextStartedActivityForResult();
        if (compra != null && LojaPlay.ACAO_COMPRA.equals(compra.intent.getAction())) {
            tela = Telas.lojaResponde(tela, loja);
            List<String> pedidos = loja.pedidos();
            System.out.println("A loja do Google Play abre a compra de " + compra.intent.getStringExtra("sku") + ": " + pedidos.get(pedidos.size() - 1));
        }
        mostrar();
    }

    private void abrir(Intent intent) {
        tela = Telas.abrir(InicioActivity.class, intent);
        mostrar();
    }

    private void mostrar() {
        StringBuilder sb = new StringBuilder("=== " + tela.getClass().getSimpleName() + ": " + tela.getTitle() + "\n");
        sb.append(Telas.linhas(tela));
        String janela = Telas.janela(tela);
        if (!janela.isEmpty()) sb.append("--- janela: ").append(janela).append('\n');
        if (ShadowToast.getTextOfLatestToast() != null) sb.append("--- aviso: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        for (Notification n : Shadows.shadowOf((NotificationManager) tela.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (!notificacoes.contains(n) && notificacoes.add(n))
                sb.append("--- notificação ").append(notificacoes.size()).append(": ").append(Shadows.shadowOf(n).getContentTitle()).append(" | ").append(Shadows.shadowOf(n).getContentText()).append('\n');
        for (List<String> logs = nuvem.logsRecebidos(); logsVistos < logs.size(); logsVistos++)
            sb.append("--- log que a nuvem recebeu:\n").append(logs.get(logsVistos)).append('\n');
        System.out.print(sb);
        desenhar();
    }

    private void desenhar() {
        View base = tela.getWindow().getDecorView();
        if (base.getWidth() == 0 || base.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        base.draw(canvas);
        List<View> dialogos = Telas.dialogos(tela);
        for (View camada : dialogos) camada.draw(canvas);
        File png = PASTA.resolve("tela-" + (++numero) + ".png").toFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("(" + png + ")");
        } catch (IOException e) {
            System.out.println("Sem imagem: " + e);
        }
    }

    private static void copiar(Path de, Path para) throws IOException {
        if (!Files.isDirectory(de)) return;
        try (Stream<Path> arquivos = Files.walk(de)) {
            for (Path p : (Iterable<Path>) arquivos::iterator) {
                Path destino = para.resolve(de.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(destino);
                else Files.copy(p, destino, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
