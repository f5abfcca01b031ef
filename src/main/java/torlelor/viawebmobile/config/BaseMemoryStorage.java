/*
 * Holds in-memory state that outlives single screens: the loaded Config and its ConfigSync, a
 * toast, the last seen orientation, running command controls by button ID, pending silent panics,
 * and lazily created camera, purchase and log services. Most members are created on first use and
 * then reused. unloadConfig drops the config, its sync object and the command map together, and
 * they are rebuilt on demand afterwards.
 */
package torlelor.viawebmobile.config;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import torlelor.viawebmobile.compras.ComprasService;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.bloco.CameraService;
import torlelor.viawebmobile.gui.util.ToastRecycled;
import torlelor.viawebmobile.notificacao.PanicoSilenciosoData;
import torlelor.viawebmobile.viaweb.CommandControl;

public abstract class BaseMemoryStorage {

    /**
     * Weak reference, so getActivity can return null once the activity has been collected.
     */
    WeakReference<BaseActivity> activity;

    private ToastRecycled notificationToast;

    private Config config;

    private ConfigSync configSync;

    private Integer lastOrientation;

    // Mantidos em WeakReference para não segurar os CommandControl em memória.
    private Map<String, WeakReference<CommandControl>> commandControlCentral;

    private ArrayList<PanicoSilenciosoData> panicosSilenciosos;

    private CameraService cameraService;
    private Log applog;
    private ComprasService comprasService;

    BaseMemoryStorage(BaseActivity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public BaseActivity getActivity() {
        return activity.get();
    }

    public ToastRecycled getNotificationToast() {
        if (notificationToast == null)
            notificationToast = new ToastRecycled();
        return notificationToast;
    }

    /**
     * The first call after construction or clearOrientationChanged only records the current
     * orientation and returns false. Later calls return true when the orientation differs from the
     * one seen last time, then record the new one.
     */
    public boolean isOrientationChanged(Context context) {
        int currentOrientation = context.getResources().getConfiguration().orientation;

        if (lastOrientation == null) {
            lastOrientation = currentOrientation;
            return false;
        }

        boolean iguais = (lastOrientation != currentOrientation);

        lastOrientation = currentOrientation;
        return iguais;
    }

    public void clearOrientationChanged() {
        lastOrientation = null;
    }

    public Config loadConfig(Log log, Context context) {
        // Each call builds a new Config and replaces the one held.
        config = new Config(log, context);
        return config;
    }

    public Config getConfig() {
        return config;
    }

    public void unloadConfig() {
        config = null;
        configSync = null;

        if (commandControlCentral != null) {
            commandControlCentral.clear();
            commandControlCentral = null;
        }
    }

    public ConfigSync getConfigSync(Log log, Context context) {
        if (configSync == null)
            configSync = new ConfigSync(log, context);

        return configSync;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // MAPA DE COMANDOS EM EXECUÇÃO.
    ////////////////////////////////////////////////////////////////////////////////
    public CommandControl getCommandControl(String buttonID) {
        // Returns null when no map exists, when the ID is unknown, or when the control has already
        // been garbage-collected.
        if (commandControlCentral == null)
            return null;

        WeakReference<CommandControl> commandControlWeakReference = commandControlCentral.get(buttonID);
        if (commandControlWeakReference == null)
            return null;

        return commandControlWeakReference.get();
    }

    public void putCommandControl(String buttonID, CommandControl commandControl) {
        if (commandControlCentral == null)
            commandControlCentral = new HashMap<>();

        // Passing null removes the entry for that button.
        if (commandControl != null)
            commandControlCentral.put(buttonID, new WeakReference<>(commandControl));

        else
            commandControlCentral.remove(buttonID);
    }

    public boolean commandControlProcessando() {
        if (commandControlCentral == null)
            return false;

        // Entries whose control has been collected are skipped but stay in the map.
        for (WeakReference<CommandControl> weakReference : commandControlCentral.values()) {
            CommandControl commandControl = weakReference.get();
            if (commandControl != null && commandControl.estaProcessando())
                return true;
        }

        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // PANICOS SILENCIOSOS.
    ////////////////////////////////////////////////////////////////////////////////
    public void addPanicoSilencioso(String tipo, String mensagem) {
        if (panicosSilenciosos == null)
            panicosSilenciosos = new ArrayList<>();

        panicosSilenciosos.add(new PanicoSilenciosoData(tipo, mensagem));
    }

    // Descarta os expirados e consome o primeiro que corresponder.
    public boolean checkPanicoSilencioso(String tipo, String mensagem) {
        if (panicosSilenciosos == null)
            return false;

        // The index moves forward only when nothing is removed. For example, with [expired, other,
        // match], the first is removed at index 0, the second is kept and i becomes 1, and the
        // match is then removed and true is returned. Expired entries after a match are left for a
        // later call.
        int i = 0;
        for (; panicosSilenciosos.size() > i; )
        {
            PanicoSilenciosoData panicoSilencioso = panicosSilenciosos.get(i);
            if (panicoSilencioso.expirou()) {
                panicosSilenciosos.remove(i);
                continue;
            }

            if (panicoSilencioso.match(tipo, mensagem)) {
                panicosSilenciosos.remove(i);
                return true;
            }

            i++;
        }

        return false;
    }

    public CameraService getCameraService(Activity activity) {
        if (cameraService == null)
            cameraService = new CameraService(getLog(activity));

        return cameraService;
    }

    public ComprasService getComprasService(BaseActivity activity) {
        if (comprasService == null)
            comprasService = new ComprasService(activity);

        return comprasService;
    }

    public Log getLog(Activity activity) {
        if (applog == null)
            applog = new Log(activity);

        return applog;
    }

    /**
     * Returns null until getLog(Activity) or getCameraService has created the log.
     */
    public Log getLog() {
        return applog;
    }
}
