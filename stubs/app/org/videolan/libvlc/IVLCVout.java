// Stand-in for the VLC renderer's video output (see LibVLC.java): it keeps the attached view.
package org.videolan.libvlc;

import android.view.SurfaceView;

public class IVLCVout {
    public interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    SurfaceView videoView;
    OnNewVideoLayoutListener layoutListener;
    int windowWidth, windowHeight;

    public boolean areViewsAttached() {
        return layoutListener != null;
    }

    public void setVideoView(SurfaceView videoView) {
        this.videoView = videoView;
    }

    /**
     * Only keeps the listener; libVLC also attaches the set view's surface for output.
     */
    public void attachViews(OnNewVideoLayoutListener listener) {
        layoutListener = listener;
    }

    public void detachViews() {
        layoutListener = null;
        videoView = null;
    }

    public void setWindowSize(int width, int height) {
        windowWidth = width;
        windowHeight = height;
    }
}
