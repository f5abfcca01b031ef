package torlelor.viawebmobile.gui.config;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.Nuvem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.Telas;
import torlelor.viawebmobile.gui.bloco.BlocosAdapter;
import torlelor.viawebmobile.service.ComunicadorSite;
import torlelor.viawebmobile.util.JsonObject;

/** Test helper: an alarm in the cloud stand-in owned by the Cloud login "ana", its screens, what the cloud holds of it. */
public class AlarmeNaNuvem {

    public static final String SERIE = "12345678";

    /** Another phone of "ana", through the app's own cloud client: verificarConfigs or salvarConfigs of this installation's JSON. */
    public static JsonObject outroCelular(Activity a, String cmd, String instalacao) throws Exception {
        ComunicadorSite site = new ComunicadorSite(((BaseActivity) a).log, a);
        JsonObject req = new JsonObject("{\"tokenCloud\":\"ana\",\"token\":\"cel-2\",\"instalacoes\":[{\"user\":\"" + SERIE + "\"," + instalacao + "}]}");
        return cmd.equals("verificarConfigs") ? site.verificarConfigs(req) : site.salvarConfigs(req);
    }

    /**
     * The panel (Direct key or null) is registered in the cloud, offline; another phone of "ana" added it (so "ana" owns it)
     * and saved these records ("zonas":[...], ...; or null); this phone logs in: the alarm's screen, its alert closed.
     */
    public static Activity alarme(Nuvem nuvem, byte[] chave, String registros) throws Exception {
        nuvem.registrarPainel(SERIE, chave, 1733, null);
        Activity inicio = Telas.logarCloud("ana");
        outroCelular(inicio, "verificarConfigs", "\"ativo\":81");
        if (registros != null) outroCelular(inicio, "salvarConfigs", registros);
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

    /** The alarm's configuration screen. */
    public static Activity config(Nuvem nuvem) throws Exception {
        return Telas.tocar(alarme(nuvem, null, null), "Configurar alarme");
    }

    /** The cloud's copy of the installation for "ana", after the app's syncs have arrived. */
    public static JSONObject naNuvem(Nuvem nuvem) throws Exception {
        Telas.esperar();
        return new JSONObject(nuvem.conta("ana")).getJSONArray("instalacoes").getJSONObject(0);
    }

    /** The configuration this phone keeps on disk for "ana". */
    public static String disco(Activity a) throws Exception {
        return new String(Files.readAllBytes(new File(a.getFilesDir(), "configana.json").toPath()), StandardCharsets.UTF_8);
    }

    /** The pencil: the selection bar opens, the rows that show these texts are selected, and the bar's item is tapped. */
    public static void selecionar(Activity activity, int item, String... textos) {
        Shadows.shadowOf(activity).clickMenuItem(R.id.item_edit);
        for (String texto : textos) Telas.tocar(activity, texto);
        if (((BlocosAdapter.MenuCabCallback) activity).onMenuItemClick(item)) ((BaseActivity) activity).blocosAdapter.fecharContextualActionBar();
        ShadowLooper.idleMainLooper();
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
        ShadowLooper.idleMainLooper();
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
