// Stand-in for the VLC renderer (org.videolan.libvlc, older API), which needs Android native
// libraries the JVM can't load. It renders nothing: it keeps the player state CameraService reads
// and reports what a real player reports when a stream opens or fails. Only the members
// gui/bloco/CameraService calls.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    Dialog.Callbacks dialogCallbacks;

    public LibVLC(Context context, ArrayList<String> options) {
    }

    public void release() {
        dialogCallbacks = null;
    }
}
