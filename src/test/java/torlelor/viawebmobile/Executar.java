package torlelor.viawebmobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.gui.inicio.InicioActivity;

/**
 * The host that starts the app, as a phone's launcher does, under Robolectric: README's start command.
 * -Dpassos="a;b;..." taps, one after another, the view that shows each text; "texto:X" types X into the open
 * dialog's (or screen's) field; "link:URI" opens the deep link; "voltar" presses back. Each screen is printed and
 * drawn to run/tela-N.png; the app's data (files, preferences) lives in run/dados between runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Executar {

    private static final Path PASTA = new File(System.getProperty("executar.pasta", "run")).getAbsoluteFile().toPath();
    private Activity tela;
    private int numero;

    @Test
    public void executar() throws Exception {
        Path dados = RuntimeEnvironment.getApplication().getFilesDir().getParentFile().toPath();
        copiar(PASTA.resolve("dados"), dados);
        Telas.iniciarProcesso();
        try {
            abrir(new Intent(RuntimeEnvironment.getApplication(), InicioActivity.class).setAction(Intent.ACTION_MAIN));
            for (String passo : System.getProperty("passos", "").split(";")) {
                if (passo.trim().isEmpty()) continue;
                System.out.println("\n>>> " + passo.trim());
                passo(passo.trim());
            }
        } finally {
            copiar(dados, PASTA.resolve("dados"));
        }
    }

    private void passo(String passo) {
        if (passo.startsWith("link:")) {
            abrir(new Intent(Intent.ACTION_VIEW, Uri.parse(passo.substring(5))).setClass(RuntimeEnvironment.getApplication(), InicioActivity.class));
            return;
        }
        if (passo.equals("voltar")) {
            tela.onBackPressed();
        } else if (passo.startsWith("texto:")) {
            EditText campo = procurar(raizes(), EditText.class, null);
            if (campo == null) throw new AssertionError("Nenhum campo de texto aberto");
            campo.setText(passo.substring(6));
        } else {
            View v = procurar(raizes(), View.class, passo);
            if (v == null) throw new AssertionError("Nada mostra \"" + passo + "\"");
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            v.performClick();
        }
        esperar();
        Intent proxima = Shadows.shadowOf(tela).getNextStartedActivity();
        while (proxima != null && proxima.getComponent() == null) {
            System.out.println("O app abre fora dele: " + proxima.getAction() + " " + proxima.getDataString()
                    + (proxima.getExtras() != null ? " " + proxima.getExtras() : ""));
            proxima = Shadows.shadowOf(tela).getNextStartedActivity();
        }
        if (proxima != null && !proxima.getComponent().getPackageName().equals(tela.getPackageName())) {
            System.out.println("O app abre " + proxima.getComponent().flattenToShortString());
        } else if (proxima != null) {
            abrir(proxima);
            return;
        } else if (tela.isFinishing()) {
            System.out.println("A tela fechou");
        }
        mostrar();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void abrir(Intent intent) {
        try {
            tela = (Activity) Robolectric.buildActivity((Class) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        esperar();
        mostrar();
    }

    /** The app's own delays and its background threads (the network) get two seconds to finish, as a person waits. */
    private static void esperar() {
        for (int i = 0; i < 10; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private void mostrar() {
        StringBuilder sb = new StringBuilder("=== " + tela.getClass().getSimpleName() + ": " + tela.getTitle() + "\n");
        sb.append(Telas.linhas(tela));
        for (View dialogo : dialogos()) {
            sb.append("--- janela:\n");
            textos(dialogo, sb);
            sb.append('\n');
        }
        if (ShadowToast.getTextOfLatestToast() != null) sb.append("--- aviso: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        System.out.print(sb);
        desenhar();
    }

    private List<View> dialogos() {
        List<View> lista = new ArrayList<>();
        if (tela instanceof FragmentActivity)
            for (Fragment f : ((FragmentActivity) tela).getSupportFragmentManager().getFragments()) {
                Dialog d = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
                if (d != null && d.isShowing()) lista.add(d.getWindow().getDecorView());
            }
        return lista;
    }

    private List<View> raizes() {
        List<View> lista = dialogos();
        lista.add(tela.getWindow().getDecorView());
        return lista;
    }

    private static <T extends View> T procurar(List<View> raizes, Class<T> tipo, String texto) {
        for (View raiz : raizes) {
            T v = procurar(raiz, tipo, texto);
            if (v != null) return v;
        }
        return null;
    }

    private static <T extends View> T procurar(View v, Class<T> tipo, String texto) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (tipo.isInstance(v) && (texto == null || texto.equals(rotulo(v)))) return tipo.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T achado = procurar(((ViewGroup) v).getChildAt(i), tipo, texto);
                if (achado != null) return achado;
            }
        return null;
    }

    private static String rotulo(View v) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) return ((TextView) v).getText().toString();
        return v.getContentDescription() != null ? v.getContentDescription().toString() : null;
    }

    private static void textos(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        String r = rotulo(v);
        if (r != null && !(v instanceof ViewGroup)) {
            sb.append(v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") : "");
            sb.append(r).append(v.isEnabled() ? "" : " (desabilitado)").append(" | ");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), sb);
    }

    private void desenhar() {
        List<View> camadas = new ArrayList<>();
        camadas.add(tela.getWindow().getDecorView());
        camadas.addAll(dialogos());
        View base = camadas.get(0);
        if (base.getWidth() == 0 || base.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View camada : camadas) camada.draw(canvas);
        File png = PASTA.resolve("tela-" + (++numero) + ".png").toFile();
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
