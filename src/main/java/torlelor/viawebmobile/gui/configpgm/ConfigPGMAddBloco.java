/*
 * Adds a fixed "add PGM" entry to a block list; clicking it opens ConfigPGMActivity with the
 * installation but no PGM id, so that screen starts in creation mode.
 */
package torlelor.viawebmobile.gui.configpgm;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeBloco;

class ConfigPGMAddBloco extends NomeBloco
{
    /**
     * ConfigPGMsActivity looks this block up by this ID, so it is added only once.
     */
    public final static String ID = "ConfigPGMAddBloco";


    ConfigPGMAddBloco(BaseInstallActivity activity)
    {
        super(activity, 100, activity.getString(R.string.Adicionar_automacao_PGM));
    }


    @Override
    protected String getID() { return ID; }


    @Override
    public void onClick(View v)
    {
        BaseInstallActivity activity = (BaseInstallActivity)this.weakActivity.get();
        // The activity is held weakly; once it is gone, the click is ignored.
        if (activity == null) return;
        activity.log.write("Bloco de PGMAdd clicado, abrindo tela Adicionar PGM");

        // Abre a tela de GUI para o usuario adicionar uma nova PGM
        Intent intent = new Intent(activity.getApplicationContext(), ConfigPGMActivity.class);
        // Passes the installation user so the new screen loads the same installation.
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        activity.startActivity(intent);
    }
}
