package torlelor.viawebmobile.gui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import standin.LojaPlay;
import standin.Nuvem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.MemoryStorage;
import torlelor.viawebmobile.service.ConsultarEqtosComerciais;
import torlelor.viawebmobile.service.LoginSocialManager;

/** Test and runner helper: the process start, a phone past the login, and what a person sees and taps. */
public class Telas {

    /** A new process, as Android starts it: nothing in memory, the manifest's content providers (FirebaseApp's). */
    public static void iniciarProcesso() {
        if (MemoryStorage.getInstance() != null) MemoryStorage.getInstance().unloadConfig();
        // The app's memory (MemoryStorage and the ComprasService it holds, the login's static state) and its screens are gone.
        try {
            Object[][] iniciais = {{MemoryStorage.class, "sharedInstanceRef", null}, {LoginSocialManager.class, "tokensSociais", null},
                    {LoginSocialManager.class, "idSocial", null}, {LoginSocialManager.class, "socialIndex", -1},
                    {LoginSocialManager.class, "cloudDeslogado", false}, {LoginSocialManager.class, "appleDeslogado", false},
                    {LoginSocialManager.class, "cloudToken", null}, {ConsultarEqtosComerciais.class, "sharedInstanceRef", null},
                    {torlelor.viawebmobile.comunicacao.Reachability.class, "sharedInstanceRef", null},
                    {torlelor.viawebmobile.direct.DirectDiscovery.class, "sharedInstanceRef", null}};
            for (Object[] inicial : iniciais) {
                Field campo = ((Class<?>) inicial[0]).getDeclaredField((String) inicial[1]);
                campo.setAccessible(true);
                campo.set(null, inicial[2]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        abertas.clear();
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

    /** The cloud stand-in for one test (a JUnit rule): the app's setting points at it, and back at 127.0.0.1:9 after. */
    public static class NuvemLocal extends ExternalResource {
        public final Nuvem nuvem = new Nuvem();

        @Override
        protected void before() {
            System.setProperty("viawebmobile.servidor", nuvem.iniciar());
        }

        @Override
        protected void after() {
            nuvem.parar();
            System.setProperty("viawebmobile.servidor", "http://127.0.0.1:9");
        }
    }

    /** The Play Store's billing service, where BillingClient finds and binds it on a phone (a JUnit rule for a test). */
    public static class LojaLocal extends ExternalResource {
        public LojaPlay loja;

        @Override
        protected void before() {
            loja = registrarLoja();
        }
    }

    public static LojaPlay registrarLoja() {
        Application app = RuntimeEnvironment.getApplication();
        LojaPlay loja = new LojaPlay(app);
        ComponentName servico = new ComponentName(LojaPlay.PACOTE, LojaPlay.SERVICO);
        Shadows.shadowOf(app.getPackageManager()).addServiceIfNotPresent(servico);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForService(servico, new IntentFilter(LojaPlay.ACAO));
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(servico, loja);
        return loja;
    }

    /**
     * When the screen (the billing library's) opened the Play Store's purchase screen: the store answers it,
     * the result goes back and the screen closes. Returns the screen then shown.
     */
    public static Activity lojaResponde(Activity activity, LojaPlay loja) {
        ShadowActivity.IntentForResult tela = Shadows.shadowOf(activity).peekNextStartedActivityForResult();
        ShadowActivity.IntentSenderRequest pedido = Shadows.shadowOf(activity).getLastIntentSenderRequest();
        if (tela == null || !LojaPlay.ACAO_COMPRA.equals(tela.intent.getAction()) || pedido == null) return activity;
        Shadows.shadowOf(activity).getNextStartedActivityForResult();
        Intent resposta = loja.telaDeCompra(tela.intent);
        Shadows.shadowOf(activity).callOnActivityResult(pedido.requestCode, resposta.getIntExtra("RESPONSE_CODE", 6) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, resposta);
        esperar();
        return fechada(activity);
    }

    /** Agreement accepted, then the Cloud login's browser returns the token: the start screen after the first sync. */
    public static Activity logarCloud(String token) throws IOException {
        iniciarProcesso();
        gravar(new File(RuntimeEnvironment.getApplication().getFilesDir(), "privacy_agreement.txt"), "1");
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("viawebmobile://login?id=" + token + "&name=Cloud"));
        Activity inicio = Robolectric.buildActivity(torlelor.viawebmobile.gui.inicio.InicioActivity.class, link).setup().get();
        esperar();
        return inicio;
    }

    /** Another phone of the login named by "tokenCloud" ("celular-de-<login>"), through the app's own cloud client: verificarConfigs, salvarConfigs or gerenciarAcessos. */
    public static torlelor.viawebmobile.util.JsonObject outroCelular(Activity a, String cmd, String json) throws Exception {
        torlelor.viawebmobile.service.ComunicadorSite site = new torlelor.viawebmobile.service.ComunicadorSite(((BaseActivity) a).log, a);
        torlelor.viawebmobile.util.JsonObject req = new torlelor.viawebmobile.util.JsonObject(json);
        req.put("token", "celular-de-" + req.getString("tokenCloud"));
        req.put("sistema", "Android");
        req.put("nome", "Celular de " + req.getString("tokenCloud"));
        return cmd.equals("verificarConfigs") ? site.verificarConfigs(req) : cmd.equals("salvarConfigs") ? site.salvarConfigs(req) : site.gerenciarAcessos(req);
    }

    /** The login owns the panel registered in the cloud (another of its phones added it first); this phone logged in and synced it. */
    public static Activity logarComAlarme(Nuvem nuvem, String token, String serie) throws Exception {
        nuvem.registrarPainel(serie, null, 1733, campos -> null);
        Activity inicio = logarCloud(token);
        outroCelular(inicio, "verificarConfigs", "{\"tokenCloud\":\"" + token + "\",\"instalacoes\":[{\"user\":\"" + serie + "\",\"ativo\":81}]}");
        tocar(inicio, "Sincronizar com a nuvem");
        esperar();
        return inicio;
    }

    public static void gravar(File arquivo, String texto) throws IOException {
        try (FileOutputStream out = new FileOutputStream(arquivo)) {
            out.write(texto.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The app's own delays and its background threads (the network) get two seconds, as a person waits, and longer while the sync spins (ten at most). */
    public static void esperar() {
        for (int i = 0; i < 50 && (i < 10 || sincronizando()); i++) {
            servicos();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The app's services started meanwhile (FCM's pushes to notificacao/NotificacaoService) run, as Android runs them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void servicos() {
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (RuntimeEnvironment.getApplication().getPackageName().equals(i.getComponent().getPackageName())) try {
                Robolectric.buildService((Class) Class.forName(i.getComponent().getClassName()), i).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
    }

    private static boolean sincronizando() {
        MemoryStorage memoria = MemoryStorage.getInstance();
        try {
            java.lang.reflect.Field campo = torlelor.viawebmobile.config.BaseMemoryStorage.class.getDeclaredField("configSync");
            campo.setAccessible(true);
            Object sync = memoria != null ? campo.get(memoria) : null;
            return sync != null && ((torlelor.viawebmobile.config.ConfigSync) sync).estaSincronizando();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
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

    /** The texts of the open windows (dialogs and pop-up menus), "" when none is open. */
    public static String janela(Activity activity) {
        StringBuilder sb = new StringBuilder();
        for (View dialogo : dialogos(activity)) textos(dialogo, sb);
        return sb.toString();
    }

    /** Taps the row that shows the text and opens the screen the app starts, if it starts one. */
    public static Activity tocar(Activity activity, String texto) {
        tocar(linha(activity, texto));
        return proximaTela(activity);
    }

    private static View linha(Activity activity, String texto) {
        linhas(activity);
        RecyclerView lista = activity.findViewById(R.id.activityRecyclerView);
        for (int i = 0; i < lista.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            textos(lista.getChildAt(i), sb);
            if (sb.indexOf(texto) >= 0) return lista.getChildAt(i);
        }
        throw new AssertionError("Sem a linha " + texto + " em:\n" + linhas(activity));
    }

    /** Drags the row that shows the text onto the place of the other's, as the list's touch helper (ItemTouchHelper) moves it, then drops it. */
    public static void arrastar(Activity activity, String texto, String lugar) {
        RecyclerView lista = activity.findViewById(R.id.activityRecyclerView);
        RecyclerView.ViewHolder linha = lista.getChildViewHolder(linha(activity, texto));
        try {
            Field campo = ItemTouchHelper.class.getDeclaredField("mCallback");
            campo.setAccessible(true);
            for (int i = 0; i < lista.getItemDecorationCount(); i++)
                if (lista.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                    ItemTouchHelper.Callback arrasto = (ItemTouchHelper.Callback) campo.get(lista.getItemDecorationAt(i));
                    arrasto.onMove(lista, linha, lista.getChildViewHolder(linha(activity, lugar)));
                    arrasto.clearView(lista, linha);
                }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Taps the Nth icon (from 1, row by row) of the icon picker, whose rows show no text. */
    public static void tocarIcone(Activity activity, int n) {
        linhas(activity);
        List<View> icones = new ArrayList<>();
        icones(activity.findViewById(R.id.activityRecyclerView), icones);
        tocar(icones.get(n - 1));
    }

    private static void icones(View v, List<View> icones) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ImageView && v.hasOnClickListeners()) icones.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) icones(((ViewGroup) v).getChildAt(i), icones);
    }

    /** Taps the switch or box in the row that shows the text. */
    public static void alternar(Activity activity, String texto) {
        linhas(activity);
        RecyclerView lista = activity.findViewById(R.id.activityRecyclerView);
        for (int i = 0; i < lista.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            textos(lista.getChildAt(i), sb);
            CompoundButton caixa = procurar(lista.getChildAt(i), CompoundButton.class, null);
            if (sb.indexOf(texto) >= 0 && caixa != null) {
                tocar(caixa);
                return;
            }
        }
        throw new AssertionError("Sem caixa na linha " + texto + " em:\n" + linhas(activity));
    }

    /** Taps the view that shows this text (or has it as its description; exactly, else as a part; not what a field holds), in a window or on the screen. */
    public static void tocarTexto(Activity activity, String texto) {
        View v = procurar(raizes(activity), View.class, texto);
        if (v == null) v = procurar(raizes(activity), View.class, "*" + texto);
        if (v == null) throw new AssertionError("Nada mostra \"" + texto + "\":\n" + janela(activity) + "\n" + linhas(activity));
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AbsListView)) v = (View) v.getParent();
        if (v.getParent() instanceof AbsListView) {
            AbsListView lista = (AbsListView) v.getParent();
            lista.performItemClick(v, lista.getPositionForView(v), lista.getItemIdAtPosition(lista.getPositionForView(v)));
            ShadowLooper.idleMainLooper();
        } else tocar(v);
    }

    /** The pencil: opens the selection bar, selects the rows that show these texts and taps the bar's item. */
    public static void selecionar(Activity activity, int item, String... textos) {
        Shadows.shadowOf(activity).clickMenuItem(R.id.item_edit);
        for (String texto : textos) tocar(activity, texto);
        if (((torlelor.viawebmobile.gui.bloco.BlocosAdapter.MenuCabCallback) activity).onMenuItemClick(item))
            ((BaseActivity) activity).blocosAdapter.fecharContextualActionBar();
        ShadowLooper.idleMainLooper();
    }

    /** A finger's tap: a disabled view takes it and does nothing. */
    private static void tocar(View v) {
        if (v.isEnabled()) v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types into the open window's field (on its keypad when it has one), or the screen's. */
    public static void digitar(Activity activity, String texto) {
        List<View> teclas = new ArrayList<>();
        for (char c : texto.toCharArray()) teclas.add(procurar(dialogos(activity), View.class, String.valueOf(c)));
        if (!texto.isEmpty() && !teclas.contains(null)) { // the window's own keypad, key by key
            for (View tecla : teclas) tocar(tecla);
            return;
        }
        EditText campo = procurar(raizes(activity), EditText.class, null);
        if (campo == null) throw new AssertionError("Nenhum campo de texto aberto");
        campo.setText(texto);
    }

    /** A screen opened here: its controller, the screen that opened it, the request of a startActivityForResult, and whether it is stopped. */
    private static class Aberta {
        ActivityController<?> controle;
        Activity pai;
        ShadowActivity.IntentForResult pedido;
        boolean parada;
    }

    private static final Map<Activity, Aberta> abertas = new IdentityHashMap<>();

    /** Starts a screen as the launcher does (the intent may be null). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Activity abrir(Class<? extends Activity> classe, Intent intent) {
        Aberta aberta = new Aberta();
        aberta.controle = Robolectric.buildActivity((Class) classe, intent).setup();
        abertas.put((Activity) aberta.controle.get(), aberta);
        esperar();
        return (Activity) aberta.controle.get();
    }

    /** The app's next screen, built and started, or null when it started none of its own (an outside one stays queued; Google's sign-in is Play services'). */
    public static Activity proximaTela(Activity activity) {
        ShadowActivity.IntentForResult proxima = Shadows.shadowOf(activity).peekNextStartedActivityForResult();
        if (proxima == null || proxima.intent.getComponent() == null || !proxima.intent.getComponent().getPackageName().equals(activity.getPackageName())
                || proxima.intent.getComponent().getClassName().startsWith("com.google.android.gms.")) return null;
        Shadows.shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric keeps the plain starts in a list of their own: that one is taken too
        if (Shadows.shadowOf(activity).peekNextStartedActivity() == proxima.intent) Shadows.shadowOf(activity).getNextStartedActivity();
        Aberta pai = abertas.get(activity);
        if (pai != null) pai.controle.pause();
        Activity nova;
        try {
            nova = abrir((Class<? extends Activity>) Class.forName(proxima.intent.getComponent().getClassName()), proxima.intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // A translucent screen (a dialog's look) leaves the one below visible: paused, not stopped.
        TypedArray tema = nova.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        if (pai != null && !tema.getBoolean(0, false)) {
            pai.controle.stop();
            pai.parada = true;
        }
        tema.recycle();
        abertas.get(nova).pai = activity;
        abertas.get(nova).pedido = proxima;
        return nova;
    }

    /** Turns the phone: the screen is made again from the state it saved, as Android does; returns the new one. */
    public static Activity girar(Activity activity) {
        Aberta aberta = abertas.remove(activity);
        aberta.controle.recreate();
        abertas.put((Activity) aberta.controle.get(), aberta);
        esperar();
        return (Activity) aberta.controle.get();
    }

    /** Presses home: the screen shown pauses and stops, as when a person leaves the app. */
    public static void home(Activity activity) {
        Aberta aberta = abertas.get(activity);
        if (aberta != null && !aberta.parada) aberta.controle.pause().stop();
        if (aberta != null) aberta.parada = true;
        esperar();
    }

    /** Presses back; returns the screen then shown (the one below when this one closed). */
    public static Activity voltar(Activity activity) {
        activity.onBackPressed();
        esperar();
        return fechada(activity);
    }

    /** When the screen has finished, hands its result to the screen below, shows that one and returns it. */
    public static Activity fechada(Activity activity) {
        Aberta aberta = abertas.get(activity);
        if (!activity.isFinishing() || aberta == null || aberta.pai == null) return activity;
        Aberta pai = abertas.get(aberta.pai);
        if (aberta.pedido.requestCode >= 0)
            Shadows.shadowOf(aberta.pai).receiveResult(aberta.pedido.intent, Shadows.shadowOf(activity).getResultCode(), Shadows.shadowOf(activity).getResultIntent());
        aberta.controle.pause();
        if (pai != null) {
            if (pai.parada) pai.controle.restart();
            pai.controle.resume();
            pai.parada = false;
        }
        aberta.controle.stop().destroy();
        abertas.remove(activity);
        esperar();
        return aberta.pai;
    }

    public static List<View> dialogos(Activity activity) {
        List<View> lista = new ArrayList<>();
        if (activity instanceof FragmentActivity)
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                Dialog d = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
                if (d != null && d.isShowing()) lista.add(d.getWindow().getDecorView());
            }
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (menu != null && menu.isShowing()) lista.add(menu.getContentView());
        return lista;
    }

    private static List<View> raizes(Activity activity) {
        List<View> lista = dialogos(activity);
        lista.add(activity.getWindow().getDecorView());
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
        String r = rotulo(v);
        boolean parte = texto != null && texto.startsWith("*");
        if (tipo.isInstance(v) && (texto == null || !(v instanceof EditText) && (parte ? r != null && r.contains(texto.substring(1)) : texto.equals(r)))) return tipo.cast(v);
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

    /** Each visible text once, a box with [x] or [ ], a video being shown as [vídeo], a disabled control marked. */
    private static void textos(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        String r = rotulo(v);
        if (v instanceof CompoundButton) sb.append(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ");
        if (v instanceof SurfaceView && v.getWidth() > 1) sb.append("[vídeo] ");
        if (r != null && !(v instanceof ViewGroup)) sb.append(r).append(v.isEnabled() ? "" : " (desabilitado)").append(" | ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), sb);
    }
}
