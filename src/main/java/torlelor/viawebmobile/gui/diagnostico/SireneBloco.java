/*
 * Shows one siren line on the diagnostic screen, built from the installation's saidasStatus entry
 * for its number. refreshBloco appends failures and trigger state to the title and puts voltage
 * and activation time in the help. It shows "normal" when a status exists but none of these apply.
 * It then asks commandControl for this siren's status while it is missing and reports whether the
 * texts changed. jaSolicitouExecucao allows one outstanding request per siren, with the same reset
 * rules as the power-supply block.
 */
package torlelor.viawebmobile.gui.diagnostico;

import android.graphics.Color;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.TipoConexaoIP;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;
import torlelor.viawebmobile.viaweb.SaidaStatus;

class SireneBloco extends IconeNomeBloco {
    /**
     * Siren number, also used in the ID, e.g. 2 gives "SireneBloco2".
     */
    private int numSirene;
    //Varias sirenes, e devo pedir o status ao alarme. Assim,
    //eh preciso saber se jah solicitou isso para nao encher
    //o alarme de pedidos:
    private boolean jaSolicitouExecucao;

    //========================================
    SireneBloco(BaseInstallActivity pActivity, int pNum) {
        // Siren 1 gets 111, after the 100 given to the sirens header. The empty name is replaced
        // by the refreshBloco call below.
        super(pActivity, pNum + 110, ""/*DUMMY*/);
        icone = R.drawable.ic_bloco_speaker;
        numSirene = pNum;
        jaSolicitouExecucao = false;

        nomeColor = Color.GRAY;

        refreshBloco();
    }//SireneBloco()

    //========================================
    @Override
    protected String getID() {
        return getID(numSirene);
    }//getID()

    //========================================
    public static String getID(int pNum) {
        return "SireneBloco" + pNum;
    }//getID()

    //========================================
    @Override
    public boolean refreshBloco() {
        boolean refresh = false;
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if(activity == null) return refresh;

        //----------
        String novoNome = activity.getString(R.string.Sirene_X, numSirene);
        String novaAjuda = null;

        //----------
        String novaInfo = null;

        //----------
        SaidaStatus status = null;
        if(activity.install.saidasStatus != null) {
            status = activity.install.saidasStatus.get(numSirene);
        }

        if(status != null) {
            // Parts are joined in the order overload, supervision, triggered. Overload plus
            // triggered gives both texts separated by ", ".
            if(status.falhaSobrecarga) {
                novaInfo = activity.getString(R.string.Falha_de_sobrecarga);
            }

            if(status.falhaSupervisao) {
                if(novaInfo != null) {
                    novaInfo += ", " + activity.getString(R.string.Falha_de_supervisao);
                } else {
                    novaInfo = activity.getString(R.string.Falha_de_supervisao);
                }
            }

            if(status.ativada) {
                if(novaInfo != null) {
                    novaInfo += ", " + activity.getString(R.string.Sirene_disparada);
                } else {
                    novaInfo = activity.getString(R.string.Sirene_disparada);
                }
            }

            // -1 is skipped. Otherwise tensao is split into tensao/1000 and (tensao%1000)/10, e.g.
            // 12345 gives 12 and 34.
            if(status.tensao != -1) {
                novaAjuda = activity.getString(R.string.Tensao_X_XV, (status.tensao / 1000),
                        (status.tensao % 1000) / 10);
            }

            int tempoAcionamento = status.getTempoAcionamento();
            // Both -1 and 0 add nothing. A time of 5 adds the activation text with 5, after the
            // voltage if there is one.
            if(tempoAcionamento != -1 && tempoAcionamento != 0) {
                String acionamentoTxt = activity.getString(R.string.Sirene_acionada_por_mais_Xs, tempoAcionamento);

                if(novaAjuda != null) {
                    novaAjuda += ", " + acionamentoTxt;
                } else {
                    novaAjuda = acionamentoTxt;
                }
            }

            // "Normal" goes in only when both parts are empty. A siren with a voltage reading and
            // no flags therefore gets no title suffix.
            if(novaInfo == null && novaAjuda == null) {
                novaInfo = activity.getString(R.string.Sirene_normal);
            }

            if(novaInfo != null) {
                novoNome += " - " + novaInfo;
            }
        }//SaidaStatus

        //----------
        solicitarStatus(activity, status != null);

        //----------
        if(! nome.equals(novoNome)
        || (ajuda1 == null && novaAjuda != null)
        || (ajuda1 != null && ! ajuda1.equals(novaAjuda))) {
            refresh = true;
        }

        nome = novoNome;
        ajuda1 = novaAjuda;
        return refresh;
    }//refreshBloco()

    //========================================
    private void solicitarStatus(BaseInstallActivity pActivity, boolean temStatus) {
        // Without a command queue nothing is requested and the flag is left as it is.
        if(pActivity.commandControl == null) return;

        //----------
        TipoConexaoIP tipoConexao = pActivity.install.
                getTipoConexao(pActivity.reachability, pActivity.log);
        boolean temConexao = tipoConexao != TipoConexaoIP.SEM_CONEXAO
                && tipoConexao != TipoConexaoIP.FALTA_CONFIGURAR;

        //----------
        boolean processando = pActivity.commandControl.estaProcessando();
        boolean temArraySaidas = pActivity.install.saidasStatus != null;

        //----------
        if(temStatus || ! temConexao || (!temArraySaidas && !processando)) {
            jaSolicitouExecucao = false;
        }

        //----------
        if(! temStatus && temConexao && ! jaSolicitouExecucao) {
            pActivity.commandControl.obterStatusSirenes(numSirene, numSirene);
            jaSolicitouExecucao = true;
        }
    }//solicitarStatus()

    //========================================
    @Override
    public void onClick(View view) { }//do nothing
}//class
