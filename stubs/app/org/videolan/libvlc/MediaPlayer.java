// Stand-in for the VLC renderer's player (see LibVLC.java). play() opens the stream's RTSP address
// (a TCP connection to its host and port); when it answers, the player reports Opening, Playing and
// Vout and a video layout, and when it doesn't, the "Connection failed" error dialog and
// EncounteredError, as a real player does. Events arrive on the main thread.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;

public class MediaPlayer {
    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Opening = 0x102, Playing = 0x104, Stopped = 0x106, EncounteredError = 0x10a, Vout = 0x114;
        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    private static final int LARGURA = 640, ALTURA = 480;
    private final LibVLC libVLC;
    private final IVLCVout vout = new IVLCVout();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private volatile int sessao;
    private boolean tocando;
    private String aspectRatio;
    private float scale;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) { this.listener = listener; }

    public IVLCVout getVLCVout() { return vout; }

    public Media getMedia() { return media; }

    public void setMedia(Media media) { this.media = media; }

    /**
     * Stored and never used here; libVLC applies it to the video.
     */
    public void setAspectRatio(String aspectRatio) { this.aspectRatio = aspectRatio; }

    public void setScale(float scale) { this.scale = scale; }

    /**
     * A fixed 640x480, 25 fps track once play connected, whatever the stream; libVLC reports the
     * decoded stream's track.
     */
    public Media.VideoTrack getCurrentVideoTrack() {
        if (!tocando) {
            return null;
        }
        final Media.VideoTrack track = new Media.VideoTrack();
        track.width = LARGURA;
        track.height = ALTURA;
        track.sarNum = track.sarDen = 1;
        track.frameRateNum = 25;
        track.frameRateDen = 1;
        return track;
    }

    public void play() {
        final Media aberta = media;
        if (aberta == null) {
            return;
        }
        final int minhaSessao = ++sessao;
        enviar(minhaSessao, Event.Opening);
        new Thread(() -> {
            final Uri uri = aberta.uri;
            boolean conectou;
            try (Socket socket = new Socket()) {
                // Only a TCP connect to the RTSP host, on port 554 when none is given, with a 3 s
                // timeout; nothing is read, unlike libVLC, which plays the stream.
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 554), 3000);
                conectou = true;
            } catch (Exception e) {
                conectou = false;
            }
            if (conectou) {
                handler.post(() -> {
                    if (minhaSessao != sessao) return;
                    tocando = true;
                    enviar(minhaSessao, Event.Playing);
                    enviar(minhaSessao, Event.Vout);
                    final IVLCVout.OnNewVideoLayoutListener layout = vout.layoutListener;
                    if (layout != null) layout.onNewVideoLayout(vout, LARGURA, ALTURA, LARGURA, ALTURA, 1, 1);
                });
            } else {
                handler.post(() -> {
                    if (minhaSessao != sessao) return;
                    if (libVLC.dialogCallbacks != null) {
                        libVLC.dialogCallbacks.onDisplay(new Dialog.ErrorMessage("Connection failed", "Your input can't be opened: " + uri));
                    }
                    // the failed input's error arrives even when the dialog's callback stopped the player
                    if (listener != null) listener.onEvent(new Event(Event.EncounteredError));
                });
            }
        }, "VLCStandIn").start();
    }

    private void enviar(int minhaSessao, int tipo) {
        if (listener != null && minhaSessao == sessao) {
            listener.onEvent(new Event(tipo));
        }
    }

    public void stop() {
        sessao++;
        if (tocando) {
            tocando = false;
            if (listener != null) listener.onEvent(new Event(Event.Stopped));
        }
    }

    public void release() {
        stop();
        listener = null;
        media = null;
    }
}
