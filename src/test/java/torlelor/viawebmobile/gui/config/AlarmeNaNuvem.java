package torlelor.viawebmobile.gui.config;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.Nuvem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.ConfigSync;
import torlelor.viawebmobile.config.MemoryStorage;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.Telas;

/** Test helper: an alarm in the cloud stand-in owned by the Cloud login "ana", its screens, what the cloud holds of it. */
public class AlarmeNaNuvem {

    public static final String SERIE = "12345678";

    /**
     * As Telas.logarComAlarme, with the panel's Direct key (or null) and the records another phone of "ana" saved
     * ("zonas":[...], ...; or null): the alarm's screen, its alert closed.
     */
    public static Activity alarme(Nuvem nuvem, byte[] chave, String registros) throws Exception {
        nuvem.registrarPainel(SERIE, chave, 1733, campos -> null);
        Activity inicio = Telas.logarCloud("ana");
        String instalacao = "{\"tokenCloud\":\"ana\",\"instalacoes\":[{\"user\":\"" + SERIE + "\"";
        Telas.outroCelular(inicio, "verificarConfigs", instalacao + ",\"ativo\":81}]}");
        if (registros != null) Telas.outroCelular(inicio, "salvarConfigs", instalacao + "," + registros + "}]}");
        Telas.tocar(inicio, "Sincronizar com a nuvem");
        Telas.esperar();
        Activity alarme = Telas.tocar(inicio, SERIE);
        fecharAlerta(alarme);
        return alarme;
    }

    /** The alert of a command the offline panel didn't take, once it shows, closed. */
    public static void fecharAlerta(Activity tela) {
        Telas.esperar();
        if (Telas.janela(tela).contains("OK")) Telas.tocarTexto(tela, "OK");
    }

    /** Taps the row, types the text into its window, taps OK, and waits for the sync to end. */
    public static void digitar(Activity tela, String linha, String texto) {
        Telas.tocar(tela, linha);
        Telas.digitar(tela, texto);
        Telas.tocarTexto(tela, "OK");
        sincronizado(tela);
    }

    /**
     * Waits, as a person waits for the refresh icon to stop turning, for this phone's sync to end (a change made while
     * the cloud answers salvarConfigs is taken as saved but never sent).
     */
    public static void sincronizado(Activity tela) {
        ConfigSync sync = MemoryStorage.getInstance().getConfigSync(((BaseActivity) tela).log, tela);
        for (int i = 0; i < 100 && sync.estaSincronizando(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The alarm's configuration screen. */
    public static Activity config(Nuvem nuvem) throws Exception {
        return Telas.tocar(alarme(nuvem, null, null), "Configurar alarme");
    }

    /** The cloud's copy of the installation for "ana", after the app's syncs have arrived. */
    public static JSONObject naNuvem(Nuvem nuvem) throws Exception {
        Telas.esperar();
        ConfigSync sync = MemoryStorage.getInstance().getConfigSync(null, RuntimeEnvironment.getApplication());
        for (int i = 0; i < 100 && sync.estaSincronizando(); i++) Telas.esperar();
        return new JSONObject(nuvem.conta("ana")).getJSONArray("instalacoes").getJSONObject(0);
    }

    /** The configuration this phone keeps on disk for "ana". */
    public static String disco(Activity a) throws Exception {
        return new String(Files.readAllBytes(new File(a.getFilesDir(), "configana.json").toPath()), StandardCharsets.UTF_8);
    }

    /** The names of the icons the row that shows this text draws ("ic_bloco_motor ..."). */
    public static String icones(Activity activity, String texto) {
        String[] linhas = Telas.linhas(activity).split("\n");
        RecyclerView lista = activity.findViewById(R.id.activityRecyclerView);
        for (int i = 0; i < lista.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            imagens(lista.getChildAt(i), sb, null);
            if (linhas[i].contains(texto)) return sb.toString().trim();
        }
        throw new AssertionError("Sem a linha " + texto + " em:\n" + Telas.linhas(activity));
    }

    /** Taps the icon drawn from this drawable ("ic_bloco_carro"). */
    public static void tocarIcone(Activity activity, String nome) {
        Telas.linhas(activity);
        View[] achado = new View[1];
        imagens(activity.findViewById(R.id.activityRecyclerView), new StringBuilder(), new Object[]{nome, achado});
        if (achado[0] == null) throw new AssertionError("Nenhum ícone " + nome);
        achado[0].performClick();
        Telas.esperar();
    }

    private static void imagens(View v, StringBuilder sb, Object[] procura) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            int id = Shadows.shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
            String nome = id > 0 ? v.getResources().getResourceEntryName(id) : "?";
            sb.append(nome).append(' ');
            if (procura != null && nome.equals(procura[0])) ((View[]) procura[1])[0] = v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imagens(((ViewGroup) v).getChildAt(i), sb, procura);
    }
}
