/*
 * Backend for Android versions below 24 that listens for the system connectivity broadcast. On
 * each broadcast it reads the type of the active network and pushes the Wi-Fi and mobile or VPN
 * flags into the owning Reachability.
 */
package torlelor.viawebmobile.comunicacao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.ref.WeakReference;

// Implementacao para APIs antigas (< 24)
class ReachabilityAPI16 extends BroadcastReceiver implements Reachability.ReachabilityAPI {

    /**
     * Weak so this receiver does not keep its owner alive.
     */
    private final WeakReference<Reachability> reachability;

    ReachabilityAPI16(Reachability reachability) {
        this.reachability = new WeakReference<>(reachability);
    }

    @Override
    public void registrar(Context context) {
        context.registerReceiver(
                this,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void desregistrar(Context context) {
        // Reachability calls this only after registrar on the same context, which
        // unregisterReceiver requires.
        context.unregisterReceiver(this);

    }

    @Override
    public void reloadFlags(Context context) {
        Reachability reach = reachability.get();
        // Does nothing once the owner has been collected.
        if (reach == null) return;
        boolean conexaoWifi = false;
        boolean conexao3G = false;
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        // No active network, or one not connected, leaves both flags false, which changeFlags
        // reports as lost connectivity.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            int tipo = activeNetwork.getType();
            conexaoWifi = (tipo == ConnectivityManager.TYPE_WIFI);
            // Any other network type sets neither flag.
            conexao3G = tipo == ConnectivityManager.TYPE_MOBILE || tipo == ConnectivityManager.TYPE_VPN;
        }

        reach.changeFlags(conexaoWifi, conexao3G);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each broadcast re-reads the whole state rather than reading the intent's extras.
        reloadFlags(context);
    }
}
