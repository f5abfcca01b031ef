/*
 * Backend for Android 7.0 (API 24) and later that registers as the default-network callback. On
 * onAvailable and onLost it recomputes the flags from the capabilities of the network passed in
 * and forwards them to changeFlags. The context is kept weakly from registration so the callbacks
 * can reach the system service, and callbacks arriving before registrar or after desregistrar do
 * nothing.
 */
package torlelor.viawebmobile.comunicacao;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.lang.ref.WeakReference;

class ReachabilityAPI24 extends ConnectivityManager.NetworkCallback
        implements Reachability.ReachabilityAPI
{
    /**
     * Set only by registrar and cleared by desregistrar; it gates the network callbacks.
     */
    private WeakReference<Context> appContext;
    private final WeakReference<Reachability> reachability;

    ReachabilityAPI24(Reachability reachability) {
        this.reachability = new WeakReference<>(reachability);
    }

    @Override
    public void registrar(Context appContext) {
        ConnectivityManager cm =
                (ConnectivityManager)appContext.getSystemService( Context.CONNECTIVITY_SERVICE);
        if (cm != null)
            cm.registerDefaultNetworkCallback(this);
        // Stored after registering, so a callback arriving before this line sees null and is
        // skipped.
        this.appContext = new WeakReference<>(appContext);
    }

    @Override
    public void desregistrar(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE);
        if (cm != null)
            cm.unregisterNetworkCallback( this );
        appContext = null;
    }

    @Override
    public void reloadFlags(Context appContext) {
        // A null network makes the private overload query the current active network.
        reloadFlags(appContext, null);
    }

    private void reloadFlags(Context appContext, Network network) {
        Reachability reach = reachability.get();
        if (reach == null) return;
        ConnectivityManager cm =
                (ConnectivityManager)appContext.getSystemService( Context.CONNECTIVITY_SERVICE);

        // Abaixo pega o estado atual do sistema da rede
        if (network == null && cm != null)
            network = cm.getActiveNetwork();

        // No network, or one the system no longer knows, gives null capabilities and both flags
        // false.
        NetworkCapabilities capabilities = network != null && cm != null
                ? cm.getNetworkCapabilities(network)
                : null;

        boolean conexaoWifi = capabilities != null &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);

        // Conexao com a internet atraves de dados moveis ou VPN
        boolean conexao3G = capabilities != null && (
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));

        reach.changeFlags(conexaoWifi, conexao3G);
    }

    @Override
    public void onAvailable(Network network) {
        // Uses the capabilities of the network that just became the default instead of asking for
        // the active one.
        super.onAvailable(network);
        Context context = appContext != null ? appContext.get() : null;
        if (context == null) return;
        reloadFlags( context, network );
    }

    @Override
    public void onLost(Network network) {
        // getNetworkCapabilities returns null for a network the system no longer tracks, so a lost
        // network then yields both flags false.
        super.onLost(network);
        Context context = appContext != null ? appContext.get() : null;
        if (context == null) return;
        reloadFlags(context, network);
    }
}
