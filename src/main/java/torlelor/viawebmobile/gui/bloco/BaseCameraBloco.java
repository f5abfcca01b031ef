/*
 * Holds the connection state of a camera block and picks which RTSP link to try next. Four slots
 * in statusConexoes track attempts: slots 0 and 1 belong to the Wi-Fi link, 2 and 3 to the
 * Internet link, and within each pair the first slot is tried first unless rtspTcp is false.
 * refreshBloco compares the CFTV and camera settings with the cached user, password, HD choice and
 * links, resets the slots each change affects and, when no slot is connecting, starts the next
 * attempt through testarProximoLink. deveContinuarProcurando records a failed attempt and
 * onCameraSuccess stops the search, while refreshBloco reports whether any state changed.
 */
package torlelor.viawebmobile.gui.bloco;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.BaseCameraData;
import torlelor.viawebmobile.config.CFTVData;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.TipoConexaoIP;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.BaseInstallActivity;

abstract public class BaseCameraBloco extends BaseBloco {
    boolean temDuploStream;
    /**
     * Null until refreshBloco first picks a quality; montarLinkRTSP treats null as the standard
     * stream.
     */
    Boolean hd; /* Guehh... empacotado a força */
    protected boolean enabled;

    enum StatusConexao {
        CONECTANDO,
        ERRO,
        NAO_TENTADO
    }

    StatusConexao[] statusConexoes = new StatusConexao[] {
        StatusConexao.NAO_TENTADO, StatusConexao.NAO_TENTADO,
        StatusConexao.NAO_TENTADO, StatusConexao.NAO_TENTADO
    };
    String usuario, senha;
    String linkRTSPWifi, erroWifi, linkRTSPInternet, erroInternet;
    /**
     * Cleared by onCameraSuccess and set again by refreshBloco when no attempt is running; while
     * false, testarProximoLink starts nothing.
     */
    private boolean continuarProcurando;
    /**
     * Set by the Wi-Fi or Internet button: true prefers the Internet link, false the Wi-Fi link,
     * and null lets the CFTV connection type decide; reset whenever a link or the credentials
     * change.
     */
    private Boolean forceInternet;
    protected boolean reajustarVideo;
    boolean fullscreen;

    protected BaseCameraBloco(BaseInstallActivity activity, int posicao) {
        super(activity, posicao);

        enabled = true;
        temDuploStream = false;
        hd = null;
        usuario = senha = null;
        linkRTSPWifi = erroWifi = linkRTSPInternet = erroInternet = null;
        continuarProcurando = true;
        forceInternet = null;
        reajustarVideo = false;
        fullscreen = false;
    }

    protected boolean refreshBloco(BaseInstallActivity activity, BaseCameraData camera, CFTVData cftv) {
        boolean mudou = false;

        // Without a CFTV there is nothing to connect to, so both errors are set, the block is
        // disabled and every slot becomes ERRO, reporting a change only if something differed.
        if (cftv == null) {
            if (erroWifi == null || erroInternet == null || enabled) {
                erroWifi = activity.getString(R.string.Nenhuma_camera_selecionada);
                erroInternet = activity.getString(R.string.Nenhuma_camera_selecionada);
                enabled = false;
                mudou = true;
            }

            if (statusConexoes[0] != StatusConexao.ERRO || statusConexoes[1] != StatusConexao.ERRO ||
                statusConexoes[2] != StatusConexao.ERRO || statusConexoes[3] != StatusConexao.ERRO) {
                statusConexoes[0] = StatusConexao.ERRO;
                statusConexoes[1] = StatusConexao.ERRO;
                statusConexoes[2] = StatusConexao.ERRO;
                statusConexoes[3] = StatusConexao.ERRO;
                mudou = true;
            }
            return mudou;
        }

        // Clearing the links makes recriarLinksRTSP treat both as new, resetting their slots.
        if (!enabled) {
            enabled = true;
            linkRTSPWifi = linkRTSPInternet = null;
            mudou = true;
        }

        boolean cameraTemDuploStream;
        // A specific camera's dual-stream flag takes precedence over the CFTV's.
        if (camera != null)
            cameraTemDuploStream = camera.temDuploStream();
        else
            cameraTemDuploStream = cftv.temDuploStream();
        if (temDuploStream != cameraTemDuploStream) {
            temDuploStream = cameraTemDuploStream;
            mudou = true;
        }
        // On the first refresh HD starts on only for a single-stream camera offering an HD stream,
        // and off for a dual-stream one; an HD choice without dual stream is rechecked each time,
        // so it becomes false when there is no camera.
        if (hd == null || (hd && !temDuploStream))
            hd = camera != null && !temDuploStream && camera.temStreamHD();

        final String diffUsuario = cftv.getUsuario(), diffSenha = cftv.getSenha();
        // Null-safe comparison of user and password; any change invalidates all attempts and
        // errors, since those results came from other credentials.
        if ((usuario == null && diffUsuario != null) || (usuario != null && !usuario.equals(diffUsuario)) ||
                (senha == null && diffSenha != null) || (senha != null && !senha.equals(diffSenha))) {
            usuario = diffUsuario;
            senha = diffSenha;
            statusConexoes[0] = StatusConexao.NAO_TENTADO;
            statusConexoes[1] = StatusConexao.NAO_TENTADO;
            statusConexoes[2] = StatusConexao.NAO_TENTADO;
            statusConexoes[3] = StatusConexao.NAO_TENTADO;
            erroWifi = erroInternet = null;
            forceInternet = null;
            mudou = true;
        }

        if (recriarLinksRTSP(activity, camera, cftv))
            mudou = true;

        // A new attempt starts only when none is running, so a refresh during a connection does
        // not restart it.
        final boolean procurandoAlgum = statusConexoes[0] == StatusConexao.CONECTANDO ||
                statusConexoes[1] == StatusConexao.CONECTANDO ||
                statusConexoes[2] == StatusConexao.CONECTANDO ||
                statusConexoes[3] == StatusConexao.CONECTANDO;
        if (!procurandoAlgum) {
            continuarProcurando = true;
            fullscreen = false;
            if (testarProximoLink(activity, cftv))
                mudou = true;
        }

        return mudou;
    }

    /* Recria os links RTSP caso tenha mudado qualquer coisa no IPs, porta ou caminho */
    private boolean recriarLinksRTSP(BaseInstallActivity activity, BaseCameraData camera, CFTVData cftv) {
        boolean mudou = false;

        // Each side is built separately: no connection or no link becomes an AppException whose
        // localized message is stored as that side's error and whose slots become ERRO.
        try {
            if (!activity.reachability.temConexaoWifi())
                throw new AppException(R.string.Sem_conexao_com_a_rede);
            final String diffLinkRTSP = montarLinkRTSP(activity, camera, cftv, TipoConexaoIP.CONEXAO_INTERNA);
            // A new Wi-Fi link also turns an Internet attempt in progress back to untried, so
            // refreshBloco then sees no attempt running and starts a fresh one.
            if (!diffLinkRTSP.equals(linkRTSPWifi)) {
                linkRTSPWifi = diffLinkRTSP;
                statusConexoes[0] = StatusConexao.NAO_TENTADO;
                statusConexoes[1] = StatusConexao.NAO_TENTADO;
                if (statusConexoes[2] == StatusConexao.CONECTANDO || statusConexoes[3] == StatusConexao.CONECTANDO) {
                    statusConexoes[2] = StatusConexao.NAO_TENTADO;
                    statusConexoes[3] = StatusConexao.NAO_TENTADO;
                }
                erroWifi = null;
                forceInternet = null;
                mudou = true;
            }
        } catch (AppException e) {
            // Losing a link counts as a change even when the error text stays the same.
            if (linkRTSPWifi != null)
                mudou = true;
            linkRTSPWifi = null;

            final String diffErroWifi = e.getLocalizedMessage(activity);
            if (!diffErroWifi.equals(erroWifi)) {
                erroWifi = diffErroWifi;
                mudou = true;
            }
            if (statusConexoes[0] != StatusConexao.ERRO || statusConexoes[1] != StatusConexao.ERRO) {
                statusConexoes[0] = StatusConexao.ERRO;
                statusConexoes[1] = StatusConexao.ERRO;
                mudou = true;
            }
        }

        try {
            if (!activity.reachability.temConexaoInternet())
                throw new AppException(R.string.Sem_conexao_com_a_rede);
            final String diffLinkRTSP = montarLinkRTSP(activity, camera, cftv, TipoConexaoIP.CONEXAO_EXTERNA);
            // Same handling as the Wi-Fi side, for slots 2 and 3.
            if (!diffLinkRTSP.equals(linkRTSPInternet)) {
                linkRTSPInternet = diffLinkRTSP;
                statusConexoes[2] = StatusConexao.NAO_TENTADO;
                statusConexoes[3] = StatusConexao.NAO_TENTADO;
                if (statusConexoes[0] == StatusConexao.CONECTANDO || statusConexoes[1] == StatusConexao.CONECTANDO) {
                    statusConexoes[0] = StatusConexao.NAO_TENTADO;
                    statusConexoes[1] = StatusConexao.NAO_TENTADO;
                }
                erroInternet = null;
                forceInternet = null;
                mudou = true;
            }
        } catch (AppException e) {
            if (linkRTSPInternet != null)
                mudou = true;
            linkRTSPInternet = null;

            final String diffErroInternet = e.getLocalizedMessage(activity);
            if (!diffErroInternet.equals(erroInternet)) {
                erroInternet = diffErroInternet;
                mudou = true;
            }
            if (statusConexoes[2] != StatusConexao.ERRO || statusConexoes[3] != StatusConexao.ERRO) {
                statusConexoes[2] = StatusConexao.ERRO;
                statusConexoes[3] = StatusConexao.ERRO;
                mudou = true;
            }
        }

        return mudou;
    }

    private String montarLinkRTSP(BaseInstallActivity activity, BaseCameraData camera, CFTVData cftv, TipoConexaoIP tipoConexaoIP) throws AppException {
        final String link;
        if (camera != null) {
            // A null hd counts as the standard stream here.
            link = camera.getLinkRTSP(tipoConexaoIP, activity.install.getEnderecoExt(), hd != null && hd, activity.log);
            if (link == null)
                throw new AppException(R.string.Link_rtsp_nao_disponivel);
        } else {
            link = cftv.getLinkRTSP(tipoConexaoIP, activity.install.getEnderecoExt(), hd != null && hd, activity.log);
            if (link == null)
                throw new AppException(R.string.Camera_ou_DVR_nao_configurado);
        }
        return link;
    }

    /**
     * Marks the running attempt of each side as ERRO and stores the error text, leaving the text
     * as is when idErro is 0. A fatal credential error also marks the side's other slot, so
     * neither is retried: with slot 0 connecting and slot 1 untried, a bad password sets both to
     * ERRO, while any other error sets only slot 0. Returns false on fatal errors or after a
     * success.
     */
    boolean deveContinuarProcurando(BaseActivity activity, int idErro) {
        /* Se houve um erro fatal, por exemplo, usuário ou senha errados...
           Não tentar mais porque não vai adiantar nada... */
        final boolean errosFatais = idErro == R.string.Usuario_ou_senha_invalidos ||
                                    idErro == R.string.Usuario_senha_ou_endereco_RTSP_invalidos;
        if (statusConexoes[0] == StatusConexao.CONECTANDO || statusConexoes[1] == StatusConexao.CONECTANDO) {
            if (statusConexoes[0] == StatusConexao.CONECTANDO || errosFatais)
                statusConexoes[0] = StatusConexao.ERRO;
            if (statusConexoes[1] == StatusConexao.CONECTANDO || errosFatais)
                statusConexoes[1] = StatusConexao.ERRO;
            if (idErro != 0)
                erroWifi = activity.getString(idErro);
        }
        if (statusConexoes[2] == StatusConexao.CONECTANDO || statusConexoes[3] == StatusConexao.CONECTANDO) {
            if (statusConexoes[2] == StatusConexao.CONECTANDO || errosFatais)
                statusConexoes[2] = StatusConexao.ERRO;
            if (statusConexoes[3] == StatusConexao.CONECTANDO || errosFatais)
                statusConexoes[3] = StatusConexao.ERRO;
            if (idErro != 0)
                erroInternet = activity.getString(idErro);
        }

        return !errosFatais && continuarProcurando;
    }

    /**
     * Marks one untried slot as CONECTANDO and returns whether it did; it does not connect by
     * itself.
     */
    protected boolean testarProximoLink(BaseInstallActivity activity, CFTVData cftv) {
        if (!continuarProcurando)
            return false;
        boolean procurarWifi = linkRTSPWifi != null && (statusConexoes[0] == StatusConexao.NAO_TENTADO ||
                                                        statusConexoes[1] == StatusConexao.NAO_TENTADO);
        boolean procurarInternet = linkRTSPInternet != null && (statusConexoes[2] == StatusConexao.NAO_TENTADO ||
                                                                statusConexoes[3] == StatusConexao.NAO_TENTADO);
        // A button preference holds only while its side still has an untried slot; otherwise it is
        // dropped and both sides are considered.
        if (forceInternet != null) {
            if (forceInternet) {
                if (procurarInternet)
                    procurarWifi = false;
                else
                    forceInternet = null;
            } else {
                if (procurarWifi)
                    procurarInternet = false;
                else
                    forceInternet = null;
            }
        }
        if (!procurarWifi && !procurarInternet)
            return false;
        final Config config = activity.memoryStorage.getConfig();
        Boolean rtspTcp = config != null ? config.rtspTcp : null;
        // With both sides available, the CFTV's connection type decides, and an external type
        // skips Wi-Fi.
        if (procurarWifi && procurarInternet) {
            boolean forceWifi = cftv.getTipoConexao(activity.reachability, activity.install.getEnderecoExt(),
                    activity.log) == TipoConexaoIP.CONEXAO_EXTERNA;
            if (forceWifi)
                procurarWifi = false;
        }
        // The second slot of a side follows once the first was tried. With rtspTcp false and both
        // untried, slot 1 connects first; after it fails, slot 0 is tried.
        if (procurarWifi) {
            if (statusConexoes[0] != StatusConexao.NAO_TENTADO) {
                statusConexoes[1] = StatusConexao.CONECTANDO;
            } else if (statusConexoes[1] != StatusConexao.NAO_TENTADO || (rtspTcp == null || rtspTcp)) {
                statusConexoes[0] = StatusConexao.CONECTANDO;
            } else {
                statusConexoes[1] = StatusConexao.CONECTANDO;
            }
        } else {
            if (statusConexoes[2] != StatusConexao.NAO_TENTADO) {
                statusConexoes[3] = StatusConexao.CONECTANDO;
            } else if (statusConexoes[3] != StatusConexao.NAO_TENTADO || (rtspTcp == null || rtspTcp)) {
                statusConexoes[2] = StatusConexao.CONECTANDO;
            } else {
                statusConexoes[3] = StatusConexao.CONECTANDO;
            }
        }

        return true;
    }

    @Override
    public int getViewType() {
        return R.layout.camera_view;
    }

    @Override
    public void onClick(View view) {
        // A tap cancels every running attempt back to untried so the next refresh starts over; the
        // Wi-Fi or Internet button also sets the preferred side.
        if (statusConexoes[0] == StatusConexao.CONECTANDO)
            statusConexoes[0] = StatusConexao.NAO_TENTADO;
        if (statusConexoes[1] == StatusConexao.CONECTANDO)
            statusConexoes[1] = StatusConexao.NAO_TENTADO;
        if (statusConexoes[2] == StatusConexao.CONECTANDO)
            statusConexoes[2] = StatusConexao.NAO_TENTADO;
        if (statusConexoes[3] == StatusConexao.CONECTANDO)
            statusConexoes[3] = StatusConexao.NAO_TENTADO;

        switch (view.getId()) {
            case R.id.wifiButton: forceInternet = false; break;
            case R.id.internetButton: forceInternet = true; break;
        }
    }

    protected boolean trocarHD(BaseInstallActivity activity, BaseCameraData camera, CFTVData cftv) {
        // Flips HD, treating null as off, so the first switch turns HD on.
        hd = hd == null || !hd;

        // Running attempts are remembered because recriarLinksRTSP resets slots when a link
        // changes. They are restored only if each side that was connecting still has a link, and
        // only then is true returned.
        final boolean conectando0 = statusConexoes[0] == StatusConexao.CONECTANDO;
        final boolean conectando1 = statusConexoes[1] == StatusConexao.CONECTANDO;
        final boolean conectando2 = statusConexoes[2] == StatusConexao.CONECTANDO;
        final boolean conectando3 = statusConexoes[3] == StatusConexao.CONECTANDO;
        final boolean procurandoWifi = conectando0 || conectando1;
        final boolean procurandoInternet = conectando2 || conectando3;
        recriarLinksRTSP(activity, camera, cftv);
        if ((!procurandoWifi || linkRTSPWifi != null) && (!procurandoInternet || linkRTSPInternet != null)) {
            if (conectando0)
                statusConexoes[0] = StatusConexao.CONECTANDO;
            if (conectando1)
                statusConexoes[1] = StatusConexao.CONECTANDO;
            if (conectando2)
                statusConexoes[2] = StatusConexao.CONECTANDO;
            if (conectando3)
                statusConexoes[3] = StatusConexao.CONECTANDO;
            return true;
        }
        return false;
    }

    /**
     * Records on the camera whether the HD or the standard stream worked, then stops the search.
     */
    protected void onCameraSuccess(BaseCameraData camera) {
        if (hd != null && camera != null) {
            if (hd)
                camera.setFuncionouHD(true);
            else
                camera.setFuncionou(true);
        }

        continuarProcurando = false;
    }

    abstract public void testarProximoLink();
    abstract public boolean trocarHD();
    abstract public void onCameraSuccess();
}
