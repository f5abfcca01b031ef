package torlelor.viawebmobile.gui.configcftv;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.BaseCameraData;
import torlelor.viawebmobile.config.CFTVData;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

/**
 * Block that shows a camera's RTSP link, HD or standard, and lets the user edit it. Subclasses
 * decide through salvarUrl where the edited parts are stored.
 */
public abstract class BaseCameraURLBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback {

    /**
     * Link currently shown, or null while a message is shown instead. onAlertaClick compares the
     * typed text against it to skip saving an unchanged value.
     */
    private String linkCompleto;

    private boolean hd;

    /**
     * Resource id of the message held in ajuda1, or 0 when ajuda1 holds a real link. It lets
     * refreshBloco report a change only when the message actually switches.
     */
    private int msgId;

    private AlertaDialog alertaDialog;

    protected BaseCameraURLBloco(BaseInstallActivity a, BaseCameraData conf, boolean _hd) {
        super(a, _hd ? 140 : 130,
                a.getString(_hd ? R.string.Endereco_RTSP_de_alta_resolucao : R.string.Endereco_RTSP_de_baixa_resolucao));

        hd = _hd;
        linkCompleto = null;
        msgId = 0;

        refreshBloco(a, conf);

        // Reconecta-se ao Alerta Dialog, que pode ter sido recriado em
        // uma mudanca de configuracao/orientacao de tela
        alertaDialog = (AlertaDialog) a.getSupportFragmentManager()
                .findFragmentByTag("BaseCameraURLBloco." + (hd ? "urlHD" : "url"));

        // A dialog that survived recreation must point back to this new block, or its OK would
        // reach the discarded instance.
        if (alertaDialog != null)
            alertaDialog.setCallback(this);
    }

    // Construtor especial para a CFTVCamTesteBloco
    BaseCameraURLBloco(BaseInstallActivity a, CFTVData cftv) {
        super(a, 130, a.getString(R.string.Endereco_RTSP_para_teste));
        hd = false;
        linkCompleto = null;
        msgId = 0;

        refreshBloco(a, null, cftv);

        // Reconecta-se ao Alerta Dialog, que pode ter sido recriado em
        // uma mudanca de configuracao/orientacao de tela
        alertaDialog = (AlertaDialog) a.getSupportFragmentManager()
                .findFragmentByTag("BaseCameraURLBloco.url");

        if (alertaDialog != null)
            alertaDialog.setCallback(this);
    }

    protected boolean refreshBloco(BaseInstallActivity a, BaseCameraData conf) {
        CFTVData cftv = conf != null ? conf.getCftv() : null;
        return refreshBloco(a, conf, cftv);
    }

    /*
     * refreshBloco -- Atualiza as variaveis de estado com as configuracoes do CFTV que foram alteradas.
     *                 Essa funcao nao garante que as alteracoes sejam salvas, nem recarrega a activity.
     * 
     * (a) A activity a ser atualizada
     * (conf) Camera da qual a URL faz parte, ou null
     * (cftv) CFTV com configuracao do dvr da camera, ou null
     *
     * Retorna <code>true</code> se alguma parte deste bloco mudou, e se portanto, esse bloco deve ser redesenhado.
     */
    boolean refreshBloco(BaseInstallActivity a, BaseCameraData conf, CFTVData cftv) {
        String urlTemplate = (cftv != null ? cftv.urlTemplate : null); // Configuracoes Avancadas de CFTV
        boolean ret = false; // Valor de retorno da funcao

        // Habilitado apenas se ha CFTV e ele nao usa urlTemplate
        boolean habilitado = (cftv != null && urlTemplate == null);

        // A change in enabled state alone requires a redraw, even when the text stays the same.
        if (enabled != habilitado) {
            enabled = habilitado;
            ret = true;
        }

        if (habilitado) {
            // With showCurrentData false this returns null when no path is found, which leads to
            // the no-address message.
            String link = gerarLinkRTSP(a.install, conf, cftv, false);

            if (link != null) {
                // Compared against ajuda1, so a link equal to the text already shown does not
                // trigger a redraw.
                if (!link.equals(ajuda1)) {
                    ret = true;
                    linkCompleto = link;
                    ajuda1 = link;
                    msgId = 0;
                }
            } else if (R.string.Nenhum_endereco_configurado != msgId) {
                msgId = R.string.Nenhum_endereco_configurado;
                ret = true;
                linkCompleto = null;
                ajuda1 = a.getString(R.string.Nenhum_endereco_configurado);
            }
        } else if (R.string.Gerado_automaticamente_pelo_X != msgId) {
            msgId = R.string.Gerado_automaticamente_pelo_X;
            ret = true;
            linkCompleto = null;
            ajuda1 = a.getString(R.string.Gerado_automaticamente_pelo_X, a.getString(R.string.app_name));
        }

        return ret;
    }

    private String gerarLinkRTSP(InstalacaoData install, BaseCameraData conf, CFTVData cftv, boolean showCurrentData) {
        String standardPath = null, completePath = null;

        if (conf != null) {
            standardPath = hd ? conf.getUrlHD() : conf.getUrl();
        }

        // With showCurrentData, the CFTV test URL is a fallback even when a camera is given, so
        // the dialog has something to edit.
        if (standardPath == null && (conf == null || showCurrentData)) {
            standardPath = cftv != null ? cftv.getUrlTeste() : null;
        }

        // Sem path definido nao ha link a mostrar
        if (standardPath == null && !showCurrentData) {
            return null;
        }

        String endereco = (cftv != null ? cftv.getEnderecoExt() : null);

        if (endereco != null) {
            Integer port = cftv.getPortaExt();

            // 554 is the default RTSP port, so it is left out of the link.
            if (port != null && port != 554)
                endereco += ":" + port.toString();
        } else {
            endereco = (cftv != null ? cftv.getEnderecoInt() : null);

            if (endereco != null) {
                Integer port = cftv.getPortaInt();

                if (port != null && port != 554)
                    endereco += ":" + port.toString();
            }
        }

        if (endereco == null) {
            endereco = install.getEnderecoExt();
        }

        if (endereco != null) {
            String usuario = (cftv != null ? cftv.getUsuario() : null);

            if (usuario != null) {
                String senha = cftv.getSenha();
                if (senha != null)
                    endereco = usuario + ":" + senha + "@" + endereco;
                else
                    endereco = usuario + "@" + endereco;
            }

            completePath = "rtsp://" + endereco + "/";

            if (standardPath != null)
                completePath  += standardPath;
        }

        // Null when no address is known at all, whatever the path.
        return completePath;
    }

    protected void onClick(BaseInstallActivity activity, BaseCameraData conf) {
        CFTVData cftv = conf != null ? conf.getCftv() : null;
        onClick(activity, conf, cftv);
    }

    /*
     * onClick -- Mostra ou atualiza o AlertaDialog para permitir que o usuario edite o link completo da camera
     * 
     * (conf) Camera da qual a URL faz parte
     * (cftv) CFTV com configuracao do dvr da camera
     */
    void onClick(BaseInstallActivity activity, BaseCameraData conf, CFTVData cftv) {
        activity.log.write("Bloco de Camera%s clicado, abrindo dialog para digitar novo link", (hd ? "UrlHD" : "Url"));

        // Mostra ou atualiza o AlertaDialog
        if (alertaDialog == null) {
            alertaDialog = new AlertaDialog();
            alertaDialog.setMensagem(nome).setBotaoOK(R.string.OK).setBotaoCancel(R.string.Cancelar);
        }

        // The prefill uses showCurrentData true, so the address part is offered even without a
        // path. Text is capped at 255 characters.
        alertaDialog
                .setEditTextText(gerarLinkRTSP(activity.install, conf, cftv, true))
                .setMaxLength(255)
                .setCallback(this)
                .show(activity.getSupportFragmentManager(), "BaseCameraURLBloco." + (hd ? "urlHD" : "url"));
    }

    @Override
    public void onAlertaClick(boolean confirm) {
        if (!confirm) // Nada a fazer se usuario cancelar
            return;

        String completePath = (alertaDialog != null ? alertaDialog.editTextText : null);

        // Trata strings vazias como null, pois soh usamos null para salvar nulo!
        if (completePath != null && completePath.equals("")) {
            completePath = null;
        }

        // Se a nova configuracao eh igual a anterior melhor fazer nada
        if ((completePath == null && linkCompleto == null)
                || (completePath != null && completePath.equals(linkCompleto))) {
            return;
        }

        if (completePath != null) {
            if (!completePath.startsWith("rtsp://")) {
                return;
            }

            // Separa os componentes do endereco completo digitado e os salva
            String[] componentes = CFTVData.separarComponentesRTSP(completePath);
            Integer port;
            try {
                port = Integer.parseInt(componentes[1]);
            } catch (Exception e) {
                // A missing or non-numeric port is saved as null.
                port = null;
            }
            salvarUrl(completePath, componentes[0], port, componentes[2], componentes[3], componentes[4]);
        } else {
            // A cleared field removes every part of the URL.
            salvarUrl(null, null, null, null, null, null);
        }
    }

    protected abstract void salvarUrl(String aCompletePath, String hostname, Integer port,
                                      String usuario, String senha, String path);

}
