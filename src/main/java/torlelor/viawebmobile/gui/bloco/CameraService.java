/*
 * Plays an RTSP camera stream into a SurfaceView through LibVLC and reports success, video size,
 * stops and errors to a weakly held callback object. abrirMedia creates the LibVLC instance and
 * player on demand, attaches the surface, rebuilds the Media only when the link, credentials or
 * transport change, and then calls play. Player events and LibVLC dialog callbacks move a
 * three-state status and set erroConectando, a string resource id or 0, which is passed to
 * onCameraServiceError. Every stop goes through run(), either inline or on a new thread; it
 * releases the player and LibVLC only when alsoRelease is set. The lock guards estaCancelando and
 * alsoRelease, which that thread shares with the caller.
 */
package torlelor.viawebmobile.gui.bloco;

import android.net.Uri;
import android.view.SurfaceView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.Dialog;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.util.IAdotavel;
import torlelor.viawebmobile.util.ICancelavel;

public class CameraService implements MediaPlayer.EventListener, IVLCVout.OnNewVideoLayoutListener, Runnable, Dialog.Callbacks, ICancelavel, IAdotavel {

    /**
     * Guards estaCancelando and alsoRelease, which are read and written both by callers and by the
     * stop thread running run().
     */
    private final Object lock = new Object();
    /**
     * mediaPlayerStop is the player that run() stops, so a stop thread keeps working on it after
     * cancelar(BaseActivity) clears mediaPlayer.
     */
    private MediaPlayer mediaPlayer, mediaPlayerStop;
    private LibVLC libVLC;
    private SurfaceView cameraSurface;
    private String linkRTSP;
    private volatile boolean estaCancelando, alsoRelease;
    private Log log;
    private WeakReference<CameraServiceCallbacks> callbacks;
    private String usuario, senha;
    private boolean rtspTcp, registrado;
    private PlayerStatus playerStatus;
    /**
     * Holds 0 or the string resource id of the last connection failure; it is reset to 0 once it
     * has been reported.
     */
    private int erroConectando;

    /**
     * STOP means not playing, CONNECT means play was requested but no frame has been seen yet, and
     * PLAY means a Playing or Vout event arrived.
     */
    private enum PlayerStatus {
        STOP, CONNECT, PLAY
    }

    public interface CameraServiceCallbacks {
        void onCameraServiceStop();

        void onCameraServiceSuccess();

        /**
         * Gets the decoded video size and returns the window size to use as {width, height}, or
         * null to leave the window unchanged.
         */
        int[] onCameraServiceSize(int largura, int altura);

        void onCameraServiceError(int erroConectando);
    }

    public CameraService(Log log) {
        this.log = log;
        linkRTSP = null;
        rtspTcp = true;
        registrado = false;
        playerStatus = PlayerStatus.STOP;
        erroConectando = 0;
    }

    /**
     * Can be called again for the same camera: existing LibVLC, player, surface attachment and
     * registration are reused, and only what changed is rebuilt.
     */
    void abrirMedia(String linkRTSP, String usuario, String senha, boolean rtspTcp, SurfaceView cameraSurface, BaseActivity activity, CameraServiceCallbacks callbacks) {
        if (libVLC == null) {
            log.write("Criando LibVLC -vv");
            ArrayList<String> libVLCopcoes = new ArrayList<>();
            libVLCopcoes.add("-vv");
            libVLC = new LibVLC(activity, libVLCopcoes);
            // Clearing the stored link makes novoConfig true, so a fresh LibVLC always gets a new
            // Media.
            this.linkRTSP = null;
            Dialog.setCallbacks(libVLC, this);
        }

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer(libVLC);
            mediaPlayer.setEventListener(this);
            this.linkRTSP = null;
            registrado = false;
        }

        final IVLCVout vlcVout = mediaPlayer.getVLCVout();
        // A different surface than the attached one is detached first so the next block attaches
        // the new one.
        if (this.cameraSurface != cameraSurface && vlcVout.areViewsAttached()) {
            mediaPlayer.getVLCVout().detachViews();
        }

        if (!vlcVout.areViewsAttached()) {
            vlcVout.setVideoView(cameraSurface);
            this.cameraSurface = cameraSurface;
            vlcVout.attachViews(this);
            // Placeholder window size; the real size is set in onNewVideoLayout once the callback
            // reports it.
            vlcVout.setWindowSize(160, 160);
        }

        if (!registrado) {
            activity.registrarCancelavel(this);
            activity.registrarAdotavel(this);
            registrado = true;
        }

        // Example: same link and user, but rtspTcp changes from true to false, so novoConfig is
        // true and the Media is rebuilt with :no-rtsp-tcp. Credential fields compare null against
        // non-null as a change.
        final boolean novoConfig = this.rtspTcp != rtspTcp
                || (this.linkRTSP == null || !this.linkRTSP.equals(linkRTSP))
                || (this.usuario == null && usuario != null) || (this.usuario != null && !this.usuario.equals(usuario))
                || (this.senha == null && senha != null) || (this.senha != null && !this.senha.equals(senha));

        if (novoConfig) {
            // The previous Media is released before a new one replaces it.
            final Media vlcMedia = mediaPlayer.getMedia();
            if (vlcMedia != null) {
                vlcMedia.release();
            }

            log.write("Abrindo video %s em %s", rtspTcp ? "TCP" : "UDP", linkRTSP);
            final Media media = new Media(libVLC, Uri.parse(linkRTSP));
            if (usuario != null) {
                media.addOption(":rtsp-user=" + usuario);
            }
            if (senha != null) {
                media.addOption(":rtsp-pwd=" + senha);
            }
            if (rtspTcp) {
                media.addOption(":rtsp-tcp");
            } else {
                media.addOption(":no-rtsp-tcp");
            }

            mediaPlayer.setMedia(media);
            // The local reference is dropped once the Media has been handed to the player.
            media.release();
            this.linkRTSP = linkRTSP;
            this.usuario = usuario;
            this.senha = senha;
            this.rtspTcp = rtspTcp;
            playerStatus = PlayerStatus.CONNECT;
            erroConectando = 0;
        } else {
            log.write("Mesmo link %s, so dar play: %s", rtspTcp ? "TCP" : "UDP", linkRTSP);
            // With unchanged settings and a status of CONNECT or PLAY, the status is kept, so a
            // second success callback is not sent while already playing.
            if (playerStatus == PlayerStatus.STOP) {
                playerStatus = PlayerStatus.CONNECT;
                erroConectando = 0;
            }
        }

        this.callbacks = new WeakReference<>(callbacks);

        mediaPlayer.play();
    }

    /**
     * Stops on a background thread. Setting erroConectando afterwards means the next error
     * callback reports Cancelado and not 0.
     */
    void cancelarMedia() {
        stopDettach(cameraSurface, false);
        erroConectando = R.string.Cancelado;
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        final CameraServiceCallbacks myCallbacks = callbacks != null ? callbacks.get() : null;

        // Playing and Vout both count as a working link. Only the first of them after CONNECT or
        // STOP sends onCameraServiceSuccess.
        if (event.type == MediaPlayer.Event.Playing || event.type == MediaPlayer.Event.Vout) {
            if (playerStatus != PlayerStatus.PLAY) {
                playerStatus = PlayerStatus.PLAY;
                erroConectando = 0;
                log.write("Video %s, link funcionou!", event.type == MediaPlayer.Event.Playing ? "playing" : "vout");
                if (myCallbacks != null) {
                    myCallbacks.onCameraServiceSuccess();
                }
            }
        } else if (event.type == MediaPlayer.Event.EncounteredError) {
            log.write("Video encounteredError, camera retornou algum erro. Veja a log do VLC para mais detalhes");
            // Cancelar a reproducao, mas nao limpar os recursos
            if (playerStatus != PlayerStatus.STOP) {
                stopDettach(cameraSurface, true);
            }
            if (myCallbacks != null) {
                myCallbacks.onCameraServiceError(erroConectando);
            }
            // Resets after reporting, so the same id is not delivered twice.
            erroConectando = 0;
        }
    }

    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        int myWidth, myHeight;

        // Example: width 0, visibleWidth 640 gives 640. The track size below is used only if both
        // are still zero.
        if (width == 0 || height == 0) {
            myWidth = visibleWidth;
            myHeight = visibleHeight;
        } else {
            myWidth = width;
            myHeight = height;
        }

        Media.VideoTrack vtrack = mediaPlayer != null ? mediaPlayer.getCurrentVideoTrack() : null;
        if ((myWidth == 0 || myHeight == 0) && vtrack != null) {
            myWidth = vtrack.width;
            myHeight = vtrack.height;
        }
        if (vtrack != null) {
            log.write("onNewVideoLayout w=%d (%d), h=%d (%d), ar=%d:%d, %dx%d %d:%d %d:%d", width, visibleWidth, height, visibleHeight, sarNum, sarDen, vtrack.width, vtrack.height, vtrack.sarNum, vtrack.sarDen, vtrack.frameRateNum, vtrack.frameRateDen);
        } else {
            log.write("onNewVideoLayout w=%d (%d), h=%d (%d), ar=%d:%d", width, visibleWidth, height, visibleHeight, sarNum, sarDen);
        }

        final CameraServiceCallbacks myCallbacks = callbacks != null ? callbacks.get() : null;
        if (myCallbacks != null) {
            // The callback decides the window size from the video size. A null result keeps the
            // current window.
            final int[] tamanho = myCallbacks.onCameraServiceSize(myWidth, myHeight);
            if (tamanho != null) {
                vlcVout.setWindowSize(tamanho[0], tamanho[1]);
                log.write("Redimensionando video para %d x %d", tamanho[0], tamanho[1]);
            }

            if (mediaPlayer != null) {
                // Clears any forced aspect ratio and sets scale 0.0, so the picture follows the
                // window size just set.
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0.0f);
            }
        }
    }

    @Override
    public void onDisplay(Dialog.ErrorMessage error) {
        final String title = error.getTitle();
        log.write("CALLBACK onDisplayError: %s / %s", title, error.getText());
        if (title == null) {
            return;
        }

        final boolean loginInvalido = title.equals("Session failed");
        final boolean conexaoInvalida = title.equals("Connection failed");
        if (!loginInvalido && !conexaoInvalida) {
            return;
        }

        final CameraServiceCallbacks myCallbacks = callbacks != null ? callbacks.get() : null;
        // Pegou o status anterior!!
        final PlayerStatus playerStatusAnterior = playerStatus;

        // The error id is chosen only while connecting. It stays in erroConectando for the
        // onCameraServiceError call made by onEvent.
        if (playerStatusAnterior == PlayerStatus.CONNECT) {
            erroConectando = loginInvalido ? R.string.Usuario_senha_ou_endereco_RTSP_invalidos : R.string.Falha_de_conexao_com_a_camera_endereco_porta;
        }

        if (playerStatus != PlayerStatus.STOP) {
            stopDettach(cameraSurface, true);
        }

        // If the player was already stopped and an id is pending, for example Cancelado left by
        // cancelarMedia, it is reported here, because no further player error would deliver it.
        if (playerStatusAnterior == PlayerStatus.PLAY && myCallbacks != null) {
            myCallbacks.onCameraServiceStop();
        } else if (playerStatusAnterior == PlayerStatus.STOP && erroConectando != 0 && myCallbacks != null) {
            myCallbacks.onCameraServiceError(erroConectando);
            erroConectando = 0;
        }
    }

    @Override
    public void onDisplay(Dialog.LoginDialog dialog) {
        final String title = dialog.getTitle();
        log.write("CALLBACK onDisplayLogin: %s / %s (%s)", title, dialog.getText(), dialog.getDefaultUsername());
        // The login prompt is dismissed at once, because credentials come only from abrirMedia. A
        // prompt while connecting is treated as bad user or password.
        dialog.dismiss();
        final CameraServiceCallbacks myCallbacks = callbacks != null ? callbacks.get() : null;
        final PlayerStatus playerStatusAnterior = playerStatus;

        if (playerStatusAnterior == PlayerStatus.CONNECT) {
            erroConectando = R.string.Usuario_ou_senha_invalidos;
        }

        if (playerStatus != PlayerStatus.STOP) {
            stopDettach(cameraSurface, true);
        }

        // Unlike the error dialog, a login prompt in STOP reports nothing. The id set while
        // connecting waits for onEvent.
        if (playerStatusAnterior == PlayerStatus.PLAY && myCallbacks != null) {
            myCallbacks.onCameraServiceStop();
        }
    }

    @Override
    public void onDisplay(Dialog.QuestionDialog dialog) {
        log.write("CALLBACK onDisplayQuestion: %s / %s / %s / %s / %s", dialog.getTitle(), dialog.getAction1Text(),
                dialog.getCancelText(), dialog.getAction1Text(), dialog.getAction2Text());
    }

    @Override
    public void onDisplay(Dialog.ProgressDialog dialog) {
        log.write("CALLBACK onDisplayProgress: %s / %s / %s %f %s", dialog.getTitle(), dialog.getText(),
                dialog.isIndeterminate() ? "true" : "false",
                dialog.getPosition(), dialog.getCancelText());
    }

    @Override
    public void onCanceled(Dialog dialog) {
        log.write("CALLBACK onDisplayCanceled: %s / %s", dialog.getTitle(), dialog.getText());
    }

    @Override
    public void onProgressUpdate(Dialog.ProgressDialog dialog) {
        log.write("CALLBACK onDisplayProgUpdate: %s / %s / %s %f %s", dialog.getTitle(), dialog.getText(),
                dialog.isIndeterminate() ? "true" : "false",
                dialog.getPosition(), dialog.getCancelText());
    }

    /**
     * Acts only when the given surface is the one currently attached, so a stale surface cannot
     * stop a newer session. stopNow true stops on the calling thread, and false hands the stop to
     * a new thread.
     */
    void stopDettach(SurfaceView cameraSurface, boolean stopNow) {
        if (mediaPlayer != null) {
            if (this.cameraSurface != null && this.cameraSurface == cameraSurface) {
                mediaPlayerStop = mediaPlayer;
                // False here keeps LibVLC and the player alive for reuse by a later abrirMedia.
                alsoRelease = false;
                if (stopNow) {
                    run();
                } else {
                    synchronized(lock) {
                        estaCancelando = true;
                    }
                    final Thread thread = new Thread(this, "CameraServiceCancel");
                    thread.start();
                }
                // State is cleared at once, even while the background stop is still running.
                this.cameraSurface = null;
                playerStatus = PlayerStatus.STOP;
            }
        }
    }

    @Override
    public void cancelar() {
        stopDettach(cameraSurface, false);
        registrado = false;
        final CameraServiceCallbacks myCallbacks = callbacks != null ? callbacks.get() : null;
        callbacks = null;

        if (myCallbacks != null) {
            myCallbacks.onCameraServiceStop();
        }
    }

    @Override
    public void cancelar(BaseActivity activity) {
        boolean jaCancelado;

        synchronized(lock) {
            jaCancelado = estaCancelando;
            alsoRelease = true;
        }

        if (!jaCancelado) {
            mediaPlayerStop = mediaPlayer;
            synchronized(lock) {
                estaCancelando = true;
            }
            final Thread thread = new Thread(this, "CameraServiceCancel");
            thread.start();
        }
        // Dropping the player reference makes the next abrirMedia build a new player and register
        // again.
        mediaPlayer = null;
        registrado = false;
        playerStatus = PlayerStatus.STOP;
    }

    @Override
    public void run() {
        log.write("Parando imagem da camera");
        if (mediaPlayerStop != null) {
            mediaPlayerStop.stop();
        }
        if (mediaPlayerStop != null) {
            mediaPlayerStop.getVLCVout().detachViews();
        }
        boolean reallyRelease;
        synchronized (lock) {
            reallyRelease = alsoRelease;
            estaCancelando = false;
        }
        if (reallyRelease) {
            if (mediaPlayerStop != null) {
                log.write("Liberando memoria do VLC");
                Media media = mediaPlayerStop.getMedia();
                if (media != null) {
                    media.release();
                }
                mediaPlayerStop.release();
            }

            if (libVLC != null) {
                // Dialog callbacks are removed before LibVLC is released, so no dialog reaches
                // this object afterwards.
                Dialog.setCallbacks(libVLC, null);
                libVLC.release();
                libVLC = null;
            }
            mediaPlayerStop = null;
        }
    }
}
