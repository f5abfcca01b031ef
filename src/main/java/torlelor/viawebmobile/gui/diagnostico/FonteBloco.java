/*
 * Shows one power-supply line on the diagnostic screen, built from the installation's fontesStatus
 * entry for its number. refreshBloco rebuilds the title with on/off and a comma-separated help of
 * failures and voltage. It also asks commandControl for the status while it is missing, and
 * reports whether name or help changed. jaSolicitouExecucao allows one outstanding request at a
 * time. It is reset once status arrives, the connection is unusable, or the array is gone while
 * nothing is processing.
 */
package torlelor.viawebmobile.gui.diagnostico;

import android.graphics.Color;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.TipoConexaoIP;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;
import torlelor.viawebmobile.viaweb.FonteStatus;

//----------
class FonteBloco extends IconeNomeBloco {
    /**
     * Supply number, also used in the ID, e.g. 1 gives "FonteBloco1".
     */
    private int numFonte;
    //Apenas 1 fonte, e devo pedir o status ao alarme. Assim,
    //eh preciso saber se jah solicitou isso para nao encher
    //o alarme de pedidos:
    private boolean jaSolicitouExecucao;

    //========================================
    FonteBloco(BaseInstallActivity pActivity, int pNum) {
        // The empty name is replaced by the refreshBloco call at the end of the constructor.
        // Supply 1 gets 211, after the 200 given to the power header.
        super(pActivity, pNum + 210, ""/*DUMMY*/);
        icone = R.drawable.ic_bloco_fonte;
        numFonte = pNum;
        jaSolicitouExecucao = false;

        nomeColor = Color.GRAY;

        refreshBloco();
    }//FonteBloco()

    //========================================
    @Override
    protected String getID() {
        return getID(numFonte);
    }//getID()

    //========================================
    public static String getID(int pNum) {
        return "FonteBloco" + pNum;
    }//getID()

    //========================================
    @Override
    public boolean refreshBloco() {
        boolean refresh = false;
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if(activity == null) return refresh;

        //----------
        String novoNome = activity.getString(R.string.Fonte_X, numFonte);
        String novaAjuda = null;

        //----------
        FonteStatus status = null;
        if(activity.install.fontesStatus != null) {
            status = activity.install.fontesStatus.get(numFonte);
        }

        // Without status only the plain numbered title shows and the help stays null.
        if(status != null) {
            novoNome += " - " +
                    activity.getString(status.ligada ?
                            R.string.Fonte_ligada : R.string.Fonte_desligada);

            //Falhas listadas na ordem: bateria, rede eletrica, sobrecarga
            if(status.falhaBateria) {
                novaAjuda = activity.getString(R.string.Falha_de_bateria);
            }

            if(status.falhaRedeEletrica) {
                if(novaAjuda != null) {
                    novaAjuda += ", " + activity.getString(R.string.Falha_de_rede_eletrica);
                } else {
                    novaAjuda = activity.getString(R.string.Falha_de_rede_eletrica);
                }
            }

            if(status.falhaSobrecarga) {
                if(novaAjuda != null) {
                    novaAjuda += ", " + activity.getString(R.string.Falha_de_sobrecarga);
                } else {
                    novaAjuda = activity.getString(R.string.Falha_de_sobrecarga);
                }
            }

            // -1 is skipped. Otherwise tensao is split into tensao/1000 and (tensao%1000)/10 for
            // the format, e.g. 12345 gives 12 and 34.
            if(status.tensao != -1) {
                String tensaoV = activity.getString(R.string.Tensao_X_XV, (status.tensao / 1000),
                        (status.tensao % 1000) / 10);

                if(novaAjuda != null) {
                    novaAjuda += ", " + tensaoV;
                } else {
                    novaAjuda = tensaoV;
                }
            }
        }//FonteStatus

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
        boolean temArrayFontes = pActivity.install.fontesStatus != null;

        //----------
        if(temStatus || ! temConexao || (!temArrayFontes && !processando)) {
            jaSolicitouExecucao = false;
        }

        //----------
        if(! temStatus && temConexao && ! jaSolicitouExecucao) {
            pActivity.commandControl.obterStatusFontes(numFonte, numFonte);
            jaSolicitouExecucao = true;
        }
    }//solicitarStatus()

    //========================================
    @Override
    public void onClick(View view) { }//do nothing
}//class
