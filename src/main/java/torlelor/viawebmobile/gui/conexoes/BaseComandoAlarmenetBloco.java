/*
 * Shows, as a block with a grey name, when the install last sent an Alarmenet command, or that the
 * connection was never used. refreshBloco rebuilds that text only when the stored time differs
 * from the one last shown.
 */
package torlelor.viawebmobile.gui.conexoes;

import android.graphics.Color;
import android.view.View;

import java.text.DateFormat;
import java.util.Date;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;

class BaseComandoAlarmenetBloco extends NomeAjudaBloco {
    
    static final String ID = "BaseComandoAlarmenetBloco";
    protected String getID() { return ID; };
    
    /**
     * Time last rendered; it is compared with the install's value to skip redundant refreshes.
     */
    private Long dataUltimoComando;
    
    BaseComandoAlarmenetBloco(BaseConexoesActivity activity, String alarme) {
        super(activity, 130, alarme);
        super.nomeColor = Color.GRAY;
        this.refreshBloco();
    }

    public void onClick(View view) {
    }

    public boolean refreshBloco() {
        
        BaseConexoesActivity activity = (BaseConexoesActivity) this.weakActivity.get();
        if (activity == null) return false;
                     
        // Skips only when help text already exists and the cached time equals the install's,
        // tested null-safely: two nulls or two equal values return false. The first call, with
        // ajuda1 null, always builds the text.
        if (super.ajuda1 != null && (this.dataUltimoComando != null || activity.install.dataUltimoComandoAlarmenet == null) &&
                (this.dataUltimoComando == null || this.dataUltimoComando.equals(activity.install.dataUltimoComandoAlarmenet)))
            return false; // sem alteracao, nao fazer refresh
        this.dataUltimoComando = activity.install.dataUltimoComandoAlarmenet;
        
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getBaseContext());
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getBaseContext());
        
        // The stored value is multiplied by 1000 because Date takes milliseconds, so 60 becomes
        // 60000.
        super.ajuda1 = (this.dataUltimoComando != null ? 
                dateFormat.format(new Date(this.dataUltimoComando * 1000)) + " " + timeFormat.format(new Date(this.dataUltimoComando * 1000)) :
                    activity.getString(R.string.Conexao_nunca_foi_utilizada));
        return true;
    }
}
