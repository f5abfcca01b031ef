/*
 * Tracks whether the device has Wi-Fi and mobile or VPN connectivity, notifies listeners on a UI
 * thread when either state flips, and tests whether an IP address lies inside the subnet of an
 * active local interface. A weakly held shared instance picks a platform-specific ReachabilityAPI
 * when it is built, and that API reads the current flags at once and later pushes updates through
 * changeFlags. The platform listener is registered when the first callback is added and
 * unregistered when removeCallback empties the callback set. Every flag change clears the subnet
 * cache, so mesmaRede answers are recomputed for the new network.
 */
package torlelor.viawebmobile.comunicacao;

import android.content.Context;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.IpUtil;

public class Reachability {

    /**
     * Held weakly so the instance can be collected once no caller keeps it; getInstance then
     * builds a fresh one, which reads the flags again.
     */
    private static WeakReference<Reachability> sharedInstanceRef;
    /**
     * Returns the live shared instance or creates one; the log is used only while constructing.
     */
    public static Reachability getInstance(Context context, Log log) {
        Reachability reachability = sharedInstanceRef != null ? sharedInstanceRef.get() : null;
        if (reachability == null) {
            reachability = new Reachability(context, log);
            sharedInstanceRef = new WeakReference<>(reachability);
        }
        return reachability;
    }

    // Tipo do objeto que monitora recebe notificacoes sobre a conectividade
    public interface ReachabilityCallbacks {
        void onWifiConnectionChanged(boolean connected);
        void onInternetConnectionChanged(boolean connected);
        /**
         * changeFlags asks just one listener to run the notification batch, and that runnable then
         * calls every listener in the batch.
         */
        void runOnUiThread(Runnable callback);
    }

    private ReachabilityAPI reachabilityAPI;

    /**
     * Volatile so reads on other threads see the latest value written by changeFlags.
     */
    private volatile boolean conexaoWifi = false;
    private volatile boolean conexao3G = false;

    public boolean temConexaoWifi() {
        return conexaoWifi;
    }

    public boolean temConexaoInternet() {
        // Mobile data and VPN are both folded into conexao3G, so internet counts as present when
        // either flag is set.
        return conexaoWifi || conexao3G;
    }

    // Cacheador, para todos os IPs testados para estar na rede, existe ou nao
    private HashMap<InetAddress,Boolean> cacheMesmaRede;

    // Lista de callbacks para pegar mudanca de flags
    private WeakHashMap<ReachabilityCallbacks,Boolean> callbacksArray;

    /**
     * Only the first add creates the map and registers the platform listener. Listeners are weak
     * keys, so a collected listener drops out on its own. Adding the same listener twice keeps a
     * single entry.
     */
    public void addCallback(Context context, ReachabilityCallbacks callback) {
        if (callbacksArray == null) {
            callbacksArray = new WeakHashMap<>();
            reachabilityAPI.registrar(context);
        }
        callbacksArray.put(callback, true);
    }

    public void removeCallback(Context context, ReachabilityCallbacks callback) {
        if (callbacksArray == null) {
            return;
        }
        callbacksArray.remove(callback);
        // Dropping the map makes the next addCallback register again. The cache is cleared
        // because, once unregistered, no flag change will clear it.
        if (callbacksArray.size() <= 0) {
            callbacksArray = null;
            reachabilityAPI.desregistrar(context);
            // Limpa o cache
            if (cacheMesmaRede != null) {
                cacheMesmaRede.clear();
            }
        }
    }

    /**
     * Android 7.0 (API 24) and later use the network-callback backend; older versions use the
     * broadcast receiver. reloadFlags runs here so the flags hold real values before any listener
     * exists; callbacksArray is still null, so changeFlags only stores them.
     */
    private Reachability(Context appContext, Log log) {
        if (Build.VERSION.SDK_INT >= 24) // Nougat e supeior
        {
            log.write("Criando Reachability para novas APIs... >= 24");
            reachabilityAPI = new ReachabilityAPI24(this);
        }
        else
        {
            log.write("Criando Reachability para antigas APIs... < 24");
            reachabilityAPI = new ReachabilityAPI16(this);
        }
        reachabilityAPI.reloadFlags(appContext);
    }

    /**
     * The old states are read before overwriting so each kind of change is detected separately.
     * Example: going from Wi-Fi to mobile only, Wi-Fi flips true to false while internet stays
     * true, so only onWifiConnectionChanged(false) is sent.
     */
    void changeFlags(boolean conexaoWifi, boolean conexao3G) {
        final boolean conexaoWifiAntes = this.conexaoWifi;
        final boolean conexaoInternetAntes = temConexaoInternet();
        this.conexaoWifi = conexaoWifi;
        this.conexao3G = conexao3G;

        // Cleared on every call, even when neither flag actually changed.
        if (cacheMesmaRede != null) {
            cacheMesmaRede.clear();
        }

        if (callbacksArray == null) {
            return; // ninguem ouvindo, pula!
        }
        // Coleta objetos prontos para serem mandados
        final Set<ReachabilityCallbacks> wifiCallbacks =
                conexaoWifi != conexaoWifiAntes ? new HashSet<>(callbacksArray.keySet()) : null;
        final boolean conexaoInternet = temConexaoInternet();
        final Set<ReachabilityCallbacks> internetCallbacks =
                conexaoInternet != conexaoInternetAntes ? new HashSet<>(callbacksArray.keySet()) : null;


        // The sets are copies, so listeners added or collected later do not alter this batch; a
        // null set means that state did not change. Any one listener from them supplies the UI
        // thread, and if both sets are null or empty nothing is posted.
        ReachabilityCallbacks queuer = null;
        if (wifiCallbacks != null) {
            Iterator<ReachabilityCallbacks> it = wifiCallbacks.iterator();
            queuer = it.hasNext() ? it.next() : null;
        }

        if (queuer == null && internetCallbacks != null) {
            Iterator<ReachabilityCallbacks> it = internetCallbacks.iterator();
            queuer = it.hasNext() ? it.next() : null;
        }

        if (queuer != null) {
            // The runnable reports the values captured at this change, not the fields read later.
            queuer.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (wifiCallbacks != null) {
                        for (ReachabilityCallbacks callback: wifiCallbacks)
                            callback.onWifiConnectionChanged(conexaoWifi);
                    }
                    if (internetCallbacks != null) {
                        for (ReachabilityCallbacks callback: internetCallbacks)
                            callback.onInternetConnectionChanged(conexaoInternet);
                    }
                }
            });

        }
    }

    // Para redes locais, serve para saber se o numero IP esta na mesma rede
    // que o objeto no device
    public boolean mesmaRede(InetAddress ip, Log log) {
        // Answers from the cache when possible. Otherwise it walks the interfaces that are up and
        // not loopback, comparing the peer with each same-family address under that address's
        // prefix length. A match returns and caches true, and false is cached only after every
        // address fails.
        Boolean resposta;
        if (cacheMesmaRede != null) {
            resposta = cacheMesmaRede.get(ip);
            if (resposta != null) {
                return (boolean)resposta;
            }
        } else cacheMesmaRede = new HashMap<>();
        boolean resultado = false;
        String sintaxe = IpUtil.toStringSemEscopo(ip);


        try {
            byte[] ipPeer = ip.getAddress();
            boolean isLocalIPV4 = IpUtil.isIPv4(ip);

            // Varre o IPs do device
            Enumeration<NetworkInterface> interfaces =
                    NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                if (iface.isLoopback() || !iface.isUp()) continue;
                String nomeIface = iface.getName();
                if (nomeIface != null) {
                    // Interfaces whose names start with these prefixes are not checked.
                    if (nomeIface.startsWith("dummy") ||
                            nomeIface.startsWith("r_rmnet"))
                        continue;
                }

                for (InterfaceAddress deviceIP : iface.getInterfaceAddresses()) {
                    InetAddress deviceIPAddr = deviceIP.getAddress();
                    // Comparing within one address family keeps both byte arrays the same length.
                    if (IpUtil.isIPv4(deviceIPAddr) != isLocalIPV4)
                        continue; // nao premite testar IPV6 com IPV4
                    byte[] ipIP = deviceIPAddr.getAddress();
                    short hops = deviceIP.getNetworkPrefixLength();
                    // Starts true for each address; with a prefix length of 0 the loop never runs
                    // and any peer counts as local.
                    resultado = true;
                    for (int i = 0; i < ipPeer.length && hops > 0; i++) {
                        // Full 0xFF while at least 8 prefix bits remain, otherwise only the top
                        // bits. Example /20: bytes 0 and 1 use 0xFF, byte 2 has 4 bits left and
                        // uses 0xF0, then hops goes negative and byte 3 is ignored.
                        final int mask = (hops >= 8) ? 0XFF : 0XFF & (0XFF << (8 - hops));
                        hops -= 8;
                        if ((ipIP[i] & mask) != (ipPeer[i] & mask)) {
                            resultado = false;
                            log.write("IP %s nao esta na rede %s de IP %s / %d",
                                    sintaxe,
                                    nomeIface,
                                    IpUtil.toStringSemEscopo(deviceIPAddr),
                                    (int) deviceIP.getNetworkPrefixLength());
                            break;
                        }
                    }
                    if (resultado) {
                        log.write("IP %s pode ser local na rede %s de IP %s / %d",
                                sintaxe,
                                nomeIface,
                                IpUtil.toStringSemEscopo(deviceIPAddr),
                                (int) deviceIP.getNetworkPrefixLength());
                        cacheMesmaRede.put(ip, true);
                        return true; // pode ser local
                    }
                }
            }
        }
        catch (Exception e) {
            log.write("ERRO verificando IPs na rede local: %s", e.getMessage());
            // Any error is treated as possibly local and is not cached, so the next call tries
            // again.
            return true; // com erro, deixa passar
        }
        log.write("IP %s nao deve ser local", sintaxe);
        // The cache was created at entry if it was missing, so the put cannot hit null.
        cacheMesmaRede.put(ip, false);
        return false; // nao esta na rede de nenhuma interface ativa
    }

    // Interface para a implementacao da API
    public interface ReachabilityAPI {
        void registrar(Context context);
        void desregistrar(Context context);
        void reloadFlags(Context context);
    }
}
