// Stand-in for the VLC renderer's media (see LibVLC.java): the stream address and its options.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;

public class Media {
    final LibVLC libVLC;
    final Uri uri;
    final ArrayList<String> options = new ArrayList<>();

    public static class VideoTrack {
        public int width, height, sarNum, sarDen, frameRateNum, frameRateDen;
    }

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public void addOption(String option) {
        options.add(option);
    }

    public void release() {
    }
}
