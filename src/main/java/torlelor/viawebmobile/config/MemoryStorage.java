/*
 * Keeps one shared MemoryStorage behind a weak reference, so the garbage collector may drop it
 * once nothing else holds it. getInstance(activity) reuses a live instance and points it at the
 * given activity, or else builds a new one.
 */
package torlelor.viawebmobile.config;

import java.lang.ref.WeakReference;

import torlelor.viawebmobile.gui.BaseActivity;

public class MemoryStorage extends BaseMemoryStorage {

    private static WeakReference<MemoryStorage> sharedInstanceRef = null;
    
    public static MemoryStorage getInstance(BaseActivity activity) {
        MemoryStorage memoryStorage = (sharedInstanceRef != null) ? sharedInstanceRef.get() : null;
        if (memoryStorage != null) memoryStorage.activity = new WeakReference<BaseActivity>(activity);
        else {
            memoryStorage = new MemoryStorage(activity);
            sharedInstanceRef = new WeakReference<MemoryStorage>(memoryStorage);
        }
        return memoryStorage;
    }

    public static MemoryStorage getInstance( ) {
        // Returns null before the first getInstance(activity) call, or after the instance has been
        // collected.
        if (sharedInstanceRef != null) return sharedInstanceRef.get();
        else return null;
    }

    
    private MemoryStorage(BaseActivity activity) {
        super(activity);
    }
}
