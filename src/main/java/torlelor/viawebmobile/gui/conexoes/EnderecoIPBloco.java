package torlelor.viawebmobile.gui.conexoes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.net.Inet4Address;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.TipoConexaoIP;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.util.IpUtil;

class EnderecoIPBloco extends IconeNomeBloco {
    //===== Constantes

    static final String ID = "EnderecoIPBloco";

    //===== Construtor

    EnderecoIPBloco(BaseInstallActivity pai) {
        // The text shown under the name is the internal address.
        super(pai, 40, pai.getString(R.string.Enderecos_IP));
        icone = R.drawable.ic_bloco_endip;
        refreshBloco();
    }

    //===== Metodos de super

    @Override
    public boolean refreshBloco() {
        // The activity is held weakly; once it is gone, nothing is refreshed and false is
        // returned.
        BaseInstallActivity pai = (BaseInstallActivity) weakActivity.get();
        if (pai == null) return false;

        String nome = pai.install.getEnderecoStr(TipoConexaoIP.CONEXAO_INTERNA);
        // Detects a change of the address text, including going from null to a value and from a
        // value to null.
        boolean mudou = ((ajuda1 == null) && (nome != null)) ||
                        ((ajuda1 != null) && !ajuda1.equals(nome));

        ajuda1 = nome;

        boolean servidorWeb = (pai.install.getEnderecoIPv4() != null);
        // ajuda2 being null tracks "no IPv4". The hint and color are rewritten only when IPv4
        // availability flips; for example, a known IPv4 while ajuda2 is still null sets the hint.
        if (servidorWeb == (ajuda2 == null)) {
            ajuda2 = (servidorWeb ? pai.getString(R.string.Abrir_pagina_web) : null);
            nomeColor = (servidorWeb ? null : Color.GRAY);
            mudou = true;
        }

        return mudou;
    }

    @Override
    public void onClick(View view) {
        BaseInstallActivity pai = (BaseInstallActivity) weakActivity.get();
        if (pai == null) return;

        Inet4Address ip = pai.install.getEnderecoIPv4();
        String ipStr = ((ip != null) ? IpUtil.toStringSemEscopo(ip) : null);

        // Without an IPv4 address there is nothing to open, so the click is only logged.
        if (ipStr == null) {
            pai.log.write("Bloco de EnderecoIP clicado, mas endereco IPv4 is null!");
            return;
        }

        pai.log.write("Bloco de EnderecoIP clicado, abrindo pagina web http://" + ipStr);

        // With no app able to handle the http URL, an alert dialog is shown instead.
        try {
            pai.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ipStr)));
        } catch (ActivityNotFoundException ex) {
            pai.log.write("ERRO: smarphone sem browser!");
            new AlertaDialog()
                .setTitulo(R.string.Erro_ao_abrir_pagina_web)
                .setMensagem(R.string.Smartphone_sem_navegador_de_internet)
                .show(pai.getSupportFragmentManager(), "EnderecoIP.browserAlerta");
        }
    }

    @Override
    protected String getID() { return ID; }
}
