package torlelor.viawebmobile.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.HashMap;

import standin.Painel;
import torlelor.viawebmobile.comunicacao.Reachability;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.config.MemoryStorage;
import torlelor.viawebmobile.gui.inicio.InicioActivity;
import torlelor.viawebmobile.gui.util.HoldButton;
import torlelor.viawebmobile.util.ByteUtil;
import torlelor.viawebmobile.util.JsonObject;

/**
 * Test helper (a JUnit rule): the panel stand-in on 127.0.0.1 for each test and a phone logged in with its alarm "Casa",
 * reached by Direct at the external address.
 */
public class ComPainel extends ExternalResource {

    public static final String SERIE = "1234abcd";
    public static final byte[] CHAVE = ByteUtil.fromHexString("00112233445566778899AABBCCDDEEFF");

    /** The phone's network at the next start: mobile data unless a test wants the Wi-Fi. */
    public static int transporte = NetworkCapabilities.TRANSPORT_CELLULAR;

    public final Painel painel = new Painel(SERIE, CHAVE);
    public int porta;

    @Override
    protected void before() throws Exception {
        transporte = NetworkCapabilities.TRANSPORT_CELLULAR;
        porta = painel.iniciarUdp();
    }

    /** Discovery and the module's web page pointed at this panel, as on its local network. */
    public void naRede() throws Exception {
        System.setProperty("viawebmobile.descoberta", "127.0.0.1:" + porta);
        System.setProperty("viawebmobile.portaWeb", String.valueOf(painel.iniciarWeb()));
    }

    /** The panel stops; the next test is a new process, with no network monitor of this phone's network left. */
    @Override
    protected void after() {
        System.setProperty("viawebmobile.descoberta", "127.0.0.1:9");
        System.clearProperty("viawebmobile.portaWeb");
        painel.parar();
        try {
            Field instancia = Reachability.class.getDeclaredField("sharedInstanceRef");
            instancia.setAccessible(true);
            instancia.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The phone's network: Wi-Fi or mobile data (the app's Reachability reads the transport). */
    public static void rede(int transporte) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capacidades = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capacidades).addTransportType(transporte);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capacidades);
    }

    /** The Wi-Fi's name and the DHCP details Android gives the phone there (DhcpInfo keeps the first octet in the lowest byte). */
    public static void wifi(String ssid, int ip, int mascara, int gateway) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setSSID(ssid);
        Shadows.shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ip;
        dhcp.netmask = mascara;
        dhcp.gateway = gateway;
        Shadows.shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /**
     * The config with the alarm: key, external address 127.0.0.1 and the panel's port, all permissions, a board of
     * partitions 1 and 2, a notification channel for every event; plus keys of "instalacao", of "diversos" and of the alarm.
     */
    public String config(String instalacao, String diversos, String alarme) throws Exception {
        JsonObject inst = new JsonObject("{\"nomeEqto\":\"Casa\",\"owner\":1,\"enderecoExt\":\"127.0.0.1\",\"portaExt\":" + porta + instalacao + "}");
        inst.putHexaAES("chave", CHAVE, null);
        return "{\"instalacoes\":[{\"user\":\"" + SERIE + "\",\"instalacao\":" + inst + ",\"diversos\":{\"permissoes\":127" + diversos + "},"
                + "\"quadros\":[{\"idQuadro\":1,\"particoes\":3}],\"channels\":[{\"idChannel\":1,\"nome\":\"\"}]" + alarme + "}]}";
    }

    /** Logged in on this phone only: the start screen. */
    public static Activity inicio(String config) throws Exception {
        Telas.usuarioLogado(config);
        return iniciar(null);
    }

    /** Logged in with a Cloud account (its config file): the start screen. */
    public static Activity inicioComConta(String config) throws Exception {
        Telas.iniciarProcesso();
        File pasta = RuntimeEnvironment.getApplication().getFilesDir();
        Telas.gravar(new File(pasta, "privacy_agreement.txt"), "1");
        Telas.gravar(new File(pasta, "configtk.json"), config);
        return iniciar(new Intent(Intent.ACTION_VIEW, Uri.parse("viawebmobile://login?id=tk&name=Cloud")));
    }

    private static Activity iniciar(Intent intent) throws Exception {
        rede(transporte);
        Activity inicio = Robolectric.buildActivity(InicioActivity.class, intent).setup().get();
        Telas.esperar();
        return inicio;
    }

    /** The start screen, then a tap on the alarm once the panel answered. */
    public Activity alarme() throws Exception {
        return alarme(config("", "", ""));
    }

    public static Activity alarme(String config) throws Exception {
        return abrir(inicio(config), "Casa");
    }

    /** Taps the row and waits for the panel's replies on the next screen. */
    public static Activity abrir(Activity tela, String linha) {
        Activity proxima = Telas.tocar(tela, linha);
        Telas.esperar();
        return proxima;
    }

    /** Types the digits on the keypad that opens and presses its button. */
    public static void teclar(Activity tela, String digitos, String botao) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        for (char d : digitos.toCharArray()) Telas.tocarTexto(tela, String.valueOf(d));
        Telas.tocarTexto(tela, botao);
        Telas.esperar();
    }

    /** Holds the hold-to-confirm button of the row that shows the text until it confirms, then lets go. */
    public static void segurar(Activity tela, String texto) {
        HoldButton botao = botao(tela.getWindow().getDecorView(), texto);
        long t = SystemClock.uptimeMillis();
        botao.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        botao.dispatchTouchEvent(MotionEvent.obtain(t, t + 2200, MotionEvent.ACTION_UP, 1, 1, 0));
        Telas.esperar();
    }

    private static HoldButton botao(View v, String texto) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof HoldButton && mostra(v, texto)) return (HoldButton) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            HoldButton b = botao(((ViewGroup) v).getChildAt(i), texto);
            if (b != null) return b;
        }
        return null;
    }

    private static boolean mostra(View v, String texto) {
        if (v instanceof TextView && texto.equals(((TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (mostra(((ViewGroup) v).getChildAt(i), texto)) return true;
        return false;
    }

    /**
     * The phone's Wi-Fi network holds this address: Reachability.mesmaRede compares it with the interfaces of
     * java.net.NetworkInterface (loopback left out), which Robolectric can't give the phone, so its answer is set.
     */
    @SuppressWarnings("unchecked")
    public static void naRedeDoWifi(String ip) throws Exception {
        Field instancia = Reachability.class.getDeclaredField("sharedInstanceRef");
        instancia.setAccessible(true);
        Reachability reachability = ((WeakReference<Reachability>) instancia.get(null)).get();
        Field cache = Reachability.class.getDeclaredField("cacheMesmaRede");
        cache.setAccessible(true);
        if (cache.get(reachability) == null) cache.set(reachability, new HashMap<InetAddress, Boolean>());
        ((HashMap<InetAddress, Boolean>) cache.get(reachability)).put(InetAddress.getByName(ip), true);
    }

    public static InstalacaoData instalacao() {
        return MemoryStorage.getInstance().getConfig().alarmes.get(SERIE);
    }
}
