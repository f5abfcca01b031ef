/*
 * Diagnostic-screen block that opens the connection-checking screen for the current installation
 * when tapped. The activity is held through a weak reference, so a click that arrives after that
 * activity is gone does nothing. Otherwise the click is logged and the installation's user is
 * passed on as the "BaseInstallActivity.Instalacao" extra.
 */
package torlelor.viawebmobile.gui.diagnostico;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;
import torlelor.viawebmobile.gui.conexoes.ConexoesActivity;

class ConexoesBloco extends IconeNomeBloco {
    static final String ID = "ConexoesBloco";

    ConexoesBloco(BaseInstallActivity pActivity) {
        // The value 30 falls between the 0 given to the connection header and the 100 given to the
        // sirens header in the diagnostic activity.
        super(pActivity, 30, pActivity.getString(R.string.Verificar_conexoes));
        icone = R.drawable.ic_bloco_checkconexao;
    }//ConexoesBloco()

    @Override
    public void onClick(View view) {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null) return;
        activity.log.write("Bloco de Conexoes clicado, abrindo tela de verificar conexoes");

        Intent intent = new Intent(activity.getApplicationContext(), ConexoesActivity.class);
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        activity.startActivity(intent);
    }//onClick()

    @Override
    protected String getID() { return ID; }
}//class
