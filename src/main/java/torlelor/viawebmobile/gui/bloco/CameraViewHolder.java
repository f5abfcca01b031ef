/*
 * Binds a camera block to a list row. The row tries RTSP connections over wifi and internet, each
 * over TCP and UDP, shows an icon or spinner per attempt, and plays the stream on a SurfaceView
 * through a shared CameraService. bindBloco caches the service and calls refreshControlsConexao,
 * which picks the active link from the four statusConexoes entries and then opens or stops media.
 * The service reports back through the callbacks: onCameraServiceSize sizes the surface and hides
 * the status controls, onCameraServiceError may move on to the next link and refreshes, and
 * onCameraServiceStop resets in-progress attempts so they can be tried again.
 */
package torlelor.viawebmobile.gui.bloco;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseActivity;

class CameraViewHolder extends BaseBlocoViewHolder implements CameraService.CameraServiceCallbacks {
    /**
     * Inflates camera_view without attaching it to the parent, as RecyclerView requires. The
     * constructor then makes this holder the click listener for both buttons, the surface and the
     * four command-bar icons.
     */
    static CameraViewHolder createInstance(ViewGroup parent, ItemTouchHelper itemTouchHelper, BlocosTouchCallbacks touchCallbacks) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.camera_view, parent, false);
        CameraViewHolder vh = new CameraViewHolder(v, itemTouchHelper, touchCallbacks);
        return vh;
    }

    /**
     * Fetched from the activity's memoryStorage on the first bind and reused by later bindings of
     * this holder.
     */
    private CameraService cameraService;
    private Button wifiButton, internetButton;
    private TextView labelWifiTcp, labelWifiUdp, erroWifiLabel, labelInternetTcp, labelInternetUdp, erroInternetLabel;
    private ImageView resWifiTcp, resWifiUdp, resInternetTcp, resInternetUdp;
    private ProgressBar spinWifiTcp, spinWifiUdp, spinInternetTcp, spinInternetUdp;

    private View commandBarView;
    private ImageView fullScreenImg, fullExitImg, hdOnImg, hdOffImg;
    private SurfaceView cameraSurface;

    private CameraViewHolder(View itemView, ItemTouchHelper itemTouchHelper, BlocosTouchCallbacks touchCallbacks) {
        super(itemView, itemTouchHelper, touchCallbacks);

        spinWifiTcp = itemView.findViewById(R.id.spinWifiTcp);
        resWifiTcp = itemView.findViewById(R.id.resWifiTcp);
        labelWifiTcp = itemView.findViewById(R.id.wifiTcpTextView);
        spinWifiUdp = itemView.findViewById(R.id.spinWifiUdp);
        resWifiUdp = itemView.findViewById(R.id.resWifiUdp);
        labelWifiUdp = itemView.findViewById(R.id.wifiUdpTextView);
        erroWifiLabel = itemView.findViewById(R.id.erroWifiTextView);
        wifiButton = itemView.findViewById(R.id.wifiButton);
        wifiButton.setOnClickListener(this);

        spinInternetTcp = itemView.findViewById(R.id.spinInternetTcp);
        resInternetTcp = itemView.findViewById(R.id.resInternetTcp);
        labelInternetTcp = itemView.findViewById(R.id.internetTcpTextView);
        spinInternetUdp = itemView.findViewById(R.id.spinInternetUdp);
        resInternetUdp = itemView.findViewById(R.id.resInternetUdp);
        labelInternetUdp = itemView.findViewById(R.id.internetUdpTextView);
        erroInternetLabel = itemView.findViewById(R.id.erroInternetTextView);
        internetButton = itemView.findViewById(R.id.internetButton);
        internetButton.setOnClickListener(this);

        cameraSurface = itemView.findViewById(R.id.cameraSurfaceView);
        cameraSurface.setOnClickListener(this);
        commandBarView = itemView.findViewById(R.id.commandBar);
        fullScreenImg = itemView.findViewById(R.id.fullscreenImg);
        fullScreenImg.setOnClickListener(this);
        fullExitImg = itemView.findViewById(R.id.fullexitImg);
        fullExitImg.setOnClickListener(this);
        hdOnImg = itemView.findViewById(R.id.hdonImg);
        hdOnImg.setOnClickListener(this);
        hdOffImg = itemView.findViewById(R.id.hdoffImg);
        hdOffImg.setOnClickListener(this);
    }

    @Override
    void bindBloco(IBloco bloco) {
        super.bindBloco(bloco);
        BaseActivity baseActivity = bloco.weakActivity.get();
        if(baseActivity == null)
            return;
        if(!(bloco instanceof BaseCameraBloco))
            return;
        BaseCameraBloco cameraBloco = (BaseCameraBloco) bloco;
        itemView.setEnabled(cameraBloco.enabled);
        if(cameraService == null)
            cameraService = baseActivity.memoryStorage.getCameraService(baseActivity);
        // Every bind starts with the command bar hidden. onCameraServiceSize or a tap on the
        // surface shows it later.
        showCommandBar(cameraBloco, false);
        refreshControlsConexao(baseActivity, cameraBloco);
    }
    /**
     * statusConexoes indices 0 and 1 are the wifi TCP and UDP attempts, and 2 and 3 the internet
     * ones. When wifi and internet are both active, the internet link wins because it is assigned
     * second. TCP is requested if either TCP attempt is active.
     */
    private void refreshControlsConexao(final BaseActivity baseActivity, final BaseCameraBloco cameraBloco) {
        String linkRTSP = null;
        final boolean wifiTcp = refreshStatusConexao(cameraBloco.statusConexoes[0], cameraBloco.enabled, cameraBloco.linkRTSPWifi != null, spinWifiTcp, resWifiTcp);
        final boolean wifiUdp = refreshStatusConexao(cameraBloco.statusConexoes[1], cameraBloco.enabled, cameraBloco.linkRTSPWifi != null, spinWifiUdp, resWifiUdp);
        if(wifiTcp || wifiUdp)
            linkRTSP = cameraBloco.linkRTSPWifi;
        labelWifiTcp.setVisibility(View.VISIBLE);
        labelWifiUdp.setVisibility(View.VISIBLE);
        if(cameraBloco.erroWifi != null)
            erroWifiLabel.setText(cameraBloco.erroWifi);
        erroWifiLabel.setVisibility(cameraBloco.erroWifi != null ? View.VISIBLE : View.INVISIBLE);
        wifiButton.setVisibility(View.VISIBLE);
        // Enabled only when neither wifi attempt is active, the block is enabled and at least one
        // of the two attempts is still NAO_TENTADO. For example, TCP in an error state with UDP
        // NAO_TENTADO keeps it enabled, while both in error disables it.
        wifiButton.setEnabled(!wifiTcp && !wifiUdp && cameraBloco.enabled && (cameraBloco.statusConexoes[0] == BaseCameraBloco.StatusConexao.NAO_TENTADO || cameraBloco.statusConexoes[1] == BaseCameraBloco.StatusConexao.NAO_TENTADO));

        final boolean internetTcp = refreshStatusConexao(cameraBloco.statusConexoes[2], cameraBloco.enabled, cameraBloco.linkRTSPInternet != null,  spinInternetTcp, resInternetTcp);
        final boolean internetUdp = refreshStatusConexao(cameraBloco.statusConexoes[3], cameraBloco.enabled, cameraBloco.linkRTSPInternet != null,  spinInternetUdp, resInternetUdp);
        if(internetTcp || internetUdp)
            linkRTSP = cameraBloco.linkRTSPInternet;
        labelInternetTcp.setVisibility(View.VISIBLE);
        labelInternetUdp.setVisibility(View.VISIBLE);
        if(cameraBloco.erroInternet != null)
            erroInternetLabel.setText(cameraBloco.erroInternet);
        erroInternetLabel.setVisibility(cameraBloco.erroInternet != null ? View.VISIBLE : View.INVISIBLE);
        internetButton.setVisibility(View.VISIBLE);
        internetButton.setEnabled(!internetTcp && !internetUdp && cameraBloco.enabled && (cameraBloco.statusConexoes[2] == BaseCameraBloco.StatusConexao.NAO_TENTADO || cameraBloco.statusConexoes[3] == BaseCameraBloco.StatusConexao.NAO_TENTADO));

        // The surface shrinks to 1x1 before media opens, and onCameraServiceSize gives it the
        // video size later. With no active link, playback stops and the surface leaves the layout.
        if(linkRTSP != null) {
            ViewGroup.LayoutParams params = cameraSurface.getLayoutParams();
            params.width = 1;
            params.height = 1;
            cameraSurface.setLayoutParams(params);
            cameraSurface.setVisibility(View.VISIBLE);
            if(cameraService != null)
                cameraService.abrirMedia(linkRTSP, cameraBloco.usuario, cameraBloco.senha, wifiTcp || internetTcp, cameraSurface, baseActivity, this);
        } else {
            if(cameraService != null)
                cameraService.stopDettach(cameraSurface, true);
            cameraSurface.setVisibility(View.GONE);
        }
    }
    /**
     * Returns true only when the block is enabled, the link exists and the status is CONECTANDO,
     * and then shows the spinner. Otherwise it shows an icon: a question mark for NAO_TENTADO, a
     * check for CONECTANDO when the block is disabled or the link is missing, and an error for any
     * other status.
     */
    private boolean refreshStatusConexao(BaseCameraBloco.StatusConexao status, boolean enabled, boolean existe, ProgressBar spin, ImageView res) {
        boolean retorno = enabled && existe && (status == BaseCameraBloco.StatusConexao.CONECTANDO);
        if(retorno)
            spin.setBackgroundColor(0);
        else
            res.setImageDrawable(
                ContextCompat.getDrawable(spin.getContext(), status == BaseCameraBloco.StatusConexao.NAO_TENTADO ? R.drawable.ic_question :
                     (status == BaseCameraBloco.StatusConexao.CONECTANDO ? R.drawable.ic_check : R.drawable.ic_error))
            );
        spin.setVisibility(retorno ? View.VISIBLE : View.INVISIBLE);
        res.setVisibility(retorno ? View.INVISIBLE : View.VISIBLE);
        return retorno;
    }
    /**
     * Showing the bar keeps both fullscreen icons hidden. It shows the HD icon that matches the
     * current state, but only when the camera has a dual stream. A null hd counts as off.
     */
    private void showCommandBar(BaseCameraBloco cameraBloco, boolean show) {
        if(show) {
            commandBarView.setVisibility(View.VISIBLE);
            fullScreenImg.setVisibility(View.GONE);
            fullExitImg.setVisibility(View.GONE);
            boolean on = cameraBloco.hd != null && cameraBloco.hd;
            hdOnImg.setVisibility((cameraBloco.temDuploStream && on) ? View.VISIBLE : View.GONE);
            hdOffImg.setVisibility((cameraBloco.temDuploStream && !on) ? View.VISIBLE : View.GONE);
        } else {
            commandBarView.setVisibility(View.GONE);
            fullScreenImg.setVisibility(View.GONE);
            fullExitImg.setVisibility(View.GONE);
            hdOnImg.setVisibility(View.GONE);
            hdOffImg.setVisibility(View.GONE);
        }
    }

    @Override
    void unbindBloco() {
        if(cameraService != null)
            cameraService.stopDettach(cameraSurface, true);
        super.unbindBloco();
    }

    @Override
    public void onCameraServiceError(int errorCode) {
        if(!(bloco instanceof BaseCameraBloco))
            return;
        BaseCameraBloco cameraBloco = (BaseCameraBloco) bloco;
        BaseActivity baseActivity = cameraBloco.weakActivity.get();
        if(baseActivity == null)
            return;
        if(cameraBloco.deveContinuarProcurando(baseActivity, errorCode))
            cameraBloco.testarProximoLink();
        refreshControlsConexao(baseActivity, cameraBloco);
    }
    @Override
    public int[] onCameraServiceSize(int width, int height) {
        onCameraServiceSuccess();
        if(!(bloco instanceof BaseCameraBloco))
            return null;
        BaseCameraBloco cameraBloco = (BaseCameraBloco) bloco;

        BaseActivity baseActivity = bloco.weakActivity.get();
        if(baseActivity == null)
            return null;
        DisplayMetrics metrics = baseActivity.getResources().getDisplayMetrics();
        float maxScreenWidth = (metrics.widthPixels / metrics.scaledDensity) - 16;
        float maxScreenHeight = (metrics.heightPixels / metrics.scaledDensity) - 165;

        int[] retorno = new int[2];
        // The video keeps its ratio, or 1.5 if a dimension is zero, and fits whichever side limits
        // it. Example: 1080x1920 px at density 3 gives 344x475. A 1280x720 video (ratio 1.78)
        // would need 844 wide, so it is width-limited at 344x193.5. The root height becomes
        // (193.5+16)*3 = 628 px and the surface 1032x580 px. Without reajustarVideo the surface is
        // full width and 128 units tall.
        if(cameraBloco.reajustarVideo) {
            float ratio = width == 0 || height == 0 ? 1.5f : (((float)width)/((float)height));
            float candidateWidth = maxScreenHeight*ratio;
            float finalWidth, finalHeight;
            if(maxScreenWidth > candidateWidth) {
                finalWidth = candidateWidth;
                finalHeight = maxScreenHeight;
            } else {
                finalWidth = maxScreenWidth;
                finalHeight = maxScreenWidth/ratio;
            }
            ViewGroup.LayoutParams rootParams = rootView.getLayoutParams();
            rootParams.height = (int) ((finalHeight+16)*metrics.scaledDensity);
            rootView.setLayoutParams(rootParams);
            retorno[0] = (int) (finalWidth*metrics.scaledDensity);
            retorno[1] = (int) (finalHeight*metrics.scaledDensity);
        } else {
            retorno[0] = (int) (maxScreenWidth*metrics.scaledDensity);
            retorno[1] = (int) (128*metrics.scaledDensity);
        }
        ViewGroup.LayoutParams params = cameraSurface.getLayoutParams();
        params.width = retorno[0];
        params.height = retorno[1];
        cameraSurface.setLayoutParams(params);
        // The command bar appears by itself only when HD is on.
        if(cameraBloco.hd != null && cameraBloco.hd)
            showCommandBar(cameraBloco, true);
        return retorno;
    }
    @Override
    public void onCameraServiceSuccess() {
        spinWifiTcp.setVisibility(View.GONE);
        resWifiTcp.setVisibility(View.GONE);
        labelWifiTcp.setVisibility(View.GONE);
        spinWifiUdp.setVisibility(View.GONE);
        resWifiUdp.setVisibility(View.GONE);
        labelWifiUdp.setVisibility(View.GONE);
        erroWifiLabel.setVisibility(View.GONE);
        wifiButton.setVisibility(View.GONE);

        spinInternetTcp.setVisibility(View.GONE);
        resInternetTcp.setVisibility(View.GONE);
        labelInternetTcp.setVisibility(View.GONE);
        spinInternetUdp.setVisibility(View.GONE);
        resInternetUdp.setVisibility(View.GONE);
        labelInternetUdp.setVisibility(View.GONE);
        erroInternetLabel.setVisibility(View.GONE);
        internetButton.setVisibility(View.GONE);
        if (!(bloco instanceof BaseCameraBloco))
            return;
        BaseCameraBloco cameraBloco = (BaseCameraBloco) bloco;
        cameraBloco.onCameraSuccess();
    }
    @Override
    public void onCameraServiceStop() {
        if(!(bloco instanceof BaseCameraBloco)) {
            return;
        }
        BaseCameraBloco cameraBloco = (BaseCameraBloco) bloco;
        if(cameraBloco.statusConexoes[0] == BaseCameraBloco.StatusConexao.CONECTANDO)
            cameraBloco.statusConexoes[0] = BaseCameraBloco.StatusConexao.NAO_TENTADO;
        if(cameraBloco.statusConexoes[1] == BaseCameraBloco.StatusConexao.CONECTANDO)
            cameraBloco.statusConexoes[1] = BaseCameraBloco.StatusConexao.NAO_TENTADO;
        if(cameraBloco.statusConexoes[2] == BaseCameraBloco.StatusConexao.CONECTANDO)
            cameraBloco.statusConexoes[2] = BaseCameraBloco.StatusConexao.NAO_TENTADO;
        if(cameraBloco.statusConexoes[3] == BaseCameraBloco.StatusConexao.CONECTANDO)
            cameraBloco.statusConexoes[3] = BaseCameraBloco.StatusConexao.NAO_TENTADO;
    }

    @Override
    public void onClick(View view) {
        if(bloco instanceof BaseCameraBloco) {
            BaseCameraBloco cameraBloco = (BaseCameraBloco) bloco;
            switch (view.getId()) {
                case R.id.wifiButton: {
                    BaseActivity baseActivity = bloco.weakActivity.get();
                    if (baseActivity == null)
                        return;
                    // The block handles the connection request. The button is disabled at once so
                    // repeated taps do nothing until a refresh recomputes it, and the current
                    // media is cancelled.
                    bloco.onClick(view);
                    wifiButton.setEnabled(false);
                    if(cameraService != null)
                        cameraService.cancelarMedia();
                    break;
                }
                case R.id.internetButton: {
                    BaseActivity baseActivity = bloco.weakActivity.get();
                    if (baseActivity == null)
                        return;
                    bloco.onClick(view);
                    internetButton.setEnabled(false);
                    if(cameraService != null)
                        cameraService.cancelarMedia();
                    break;
                }
                case R.id.cameraSurfaceView: {
                    // toggles the command bar
                    showCommandBar(cameraBloco, commandBarView.getVisibility() == View.GONE);
                    return;
                }
                case R.id.fullscreenImg: {
                    // Only records the fullscreen flag and swaps the icons; nothing in the layout
                    // changes here.
                    cameraBloco.fullscreen = true;
                    fullScreenImg.setVisibility(View.GONE);
                    fullExitImg.setVisibility(View.VISIBLE);
                    return;
                }
                case R.id.fullexitImg: {
                    cameraBloco.fullscreen = false;
                    fullScreenImg.setVisibility(View.VISIBLE);
                    fullExitImg.setVisibility(View.GONE);
                    return;
                }
                case R.id.hdonImg:
                case R.id.hdoffImg:
                    BaseActivity baseActivity = bloco.weakActivity.get();
                    if (baseActivity == null)
                        return;
                    // When trocarHD succeeds, spinWifiTcp becomes an overlay of 102/255 black and
                    // the HD icons swap. The stream then reopens on the wifi link if a wifi
                    // attempt is active, otherwise on the internet link, using TCP if either TCP
                    // attempt is active. Otherwise the controls are simply refreshed.
                    if(cameraBloco.trocarHD() && cameraService != null) {
                        spinWifiTcp.setBackgroundColor(Color.argb(102,0,0,0));
                        spinWifiTcp.setVisibility(View.VISIBLE);
                        boolean on = cameraBloco.hd != null && cameraBloco.hd;
                        hdOnImg.setVisibility(on ? View.VISIBLE : View.GONE);
                        hdOffImg.setVisibility(on ? View.GONE : View.VISIBLE);

                        String linkRTSP = cameraBloco.statusConexoes[0] == BaseCameraBloco.StatusConexao.CONECTANDO || cameraBloco.statusConexoes[1] == BaseCameraBloco.StatusConexao.CONECTANDO
                            ? cameraBloco.linkRTSPWifi : cameraBloco.linkRTSPInternet;
                        boolean tcp = cameraBloco.statusConexoes[0] == BaseCameraBloco.StatusConexao.CONECTANDO || cameraBloco.statusConexoes[2] == BaseCameraBloco.StatusConexao.CONECTANDO;
                        if(linkRTSP != null)
                            cameraService.abrirMedia(linkRTSP, cameraBloco.usuario, cameraBloco.senha, tcp, cameraSurface, baseActivity, this);
                    } else {
                        refreshControlsConexao(baseActivity, cameraBloco);
                    }
                    return;
            }
        }
        super.onClick(view);
    }
}
