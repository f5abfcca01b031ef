/*
 * Connection-type block whose spinner follows commandControl processing and whose help shows the
 * current command with a countdown. refreshAguarde stores the command name and seconds pushed from
 * the activity's onCommandControlAguarde. refreshBloco rebuilds the help from them and syncs
 * spinGirando with estaProcessando, clearing the counter when processing stops.
 */
package torlelor.viawebmobile.gui.diagnostico;

import android.graphics.Color;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.SpinIconeBloco;

//----------
class TipoConexaoBloco extends SpinIconeBloco {
    public static final String ID = "TipoConexaoBloco";

    /**
     * Last command name and seconds from refreshAguarde, kept so refreshBloco can rebuild the same
     * text.
     */
    private String identificacao;
    private int contador;

    //========================================
    TipoConexaoBloco(BaseInstallActivity pActivity) {
        super(pActivity, 10,
                pActivity.getString(R.string.Tipo_de_conexao));

        icone = R.drawable.ic_bloco_conexao;
        nomeColor = Color.GRAY;

        identificacao = null;
        contador = 0;

        refreshBloco();
    }//TipoConexaoBloco()

    //========================================
    @Override
    public boolean refreshBloco() {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        // Reports no change when the activity is gone or there is no command queue.
        if(activity == null || activity.commandControl == null) return false;

        //----------
        boolean processando = activity.commandControl.estaProcessando();
        String novaAjuda;
        boolean refresh;

        // The counter is shown only while processing and above 1. With name X: 5 gives "X 5", 1
        // gives "X".
        if(processando && identificacao != null && contador > 1) {
            novaAjuda = identificacao + " " + contador;
        } else {
            novaAjuda = identificacao;
        }

        //Eh null ou teve alguma mudanca
        refresh = (ajuda1 == null && novaAjuda != null)
                || (ajuda1 != null && ! ajuda1.equals(novaAjuda));

        ajuda1 = novaAjuda;

        //----------
        if(spinGirando != processando) {
            spinGirando = processando;
            if(! processando) contador = 0;
            refresh = true;
        }

        return refresh;
    }//refreshBloco()

    //========================================
    void refreshAguarde(String pIdentificacao, int pSegundos) {
        String novaAjuda;
        // Same format rule as refreshBloco, applied without checking whether processing is on.
        if(pSegundos > 1) novaAjuda = pIdentificacao + " " + pSegundos;
        else novaAjuda = pIdentificacao;

        identificacao = pIdentificacao;
        contador = pSegundos;
        super.refreshAjuda1(novaAjuda);
    }//refreshAguarde()

    //========================================
    @Override
    protected String getID() { return ID; }

    @Override
    public void onClick(View view) { }//do nothing
}//class
