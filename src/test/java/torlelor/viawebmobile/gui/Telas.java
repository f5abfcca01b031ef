package torlelor.viawebmobile.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.MemoryStorage;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Test helper: a phone past the terms of use and the login, and the texts a screen shows. */
public class Telas {

    /** A new process, as Android starts it: nothing in memory, the manifest's content providers (FirebaseApp's). */
    public static void iniciarProcesso() {
        if (MemoryStorage.getInstance() != null) MemoryStorage.getInstance().unloadConfig();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "torlelor.viawebmobile.firebaseinitprovider");
    }

    /** Agreement accepted and a local login (files/alarmes.xml), so the app loads files/config.json. */
    public static void usuarioLogado(String configJson) throws IOException {
        iniciarProcesso();
        Context ctx = RuntimeEnvironment.getApplication();
        gravar(new File(ctx.getFilesDir(), "privacy_agreement.txt"), "1");
        gravar(new File(ctx.getFilesDir(), "alarmes.xml"), "");
        if (configJson != null) gravar(new File(ctx.getFilesDir(), "config.json"), configJson);
    }

    static void gravar(File arquivo, String texto) throws IOException {
        try (FileOutputStream out = new FileOutputStream(arquivo)) {
            out.write(texto.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The texts of the list's rows, one string a row. */
    public static String linhas(Activity activity) {
        ShadowLooper.idleMainLooper();
        RecyclerView lista = activity.findViewById(R.id.activityRecyclerView);
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        lista.layout(0, 0, 1080, 20000);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lista.getChildCount(); i++) {
            textos(lista.getChildAt(i), sb);
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Taps the row that shows the text and opens the screen the app starts, if it starts one. */
    public static Activity tocar(Activity activity, String texto) {
        linhas(activity);
        RecyclerView lista = activity.findViewById(R.id.activityRecyclerView);
        for (int i = 0; i < lista.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            textos(lista.getChildAt(i), sb);
            if (sb.indexOf(texto) >= 0) {
                lista.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                Intent proxima = Shadows.shadowOf(activity).getNextStartedActivity();
                if (proxima == null) return null;
                return (Activity) Robolectric.buildActivity((Class) classe(proxima), proxima).setup().get();
            }
        }
        throw new AssertionError("Sem a linha " + texto + " em:\n" + linhas(activity));
    }

    private static Class<?> classe(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void textos(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), sb);
    }
}
