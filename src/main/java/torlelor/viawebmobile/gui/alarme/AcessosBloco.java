/*
 * Shows the app access settings as an icon-and-title block in a list. A tap opens the access
 * screen for the current installation, and getID gives the block a fixed identifier.
 */
package torlelor.viawebmobile.gui.alarme;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.acesso.AcessosActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;

class AcessosBloco extends IconeNomeBloco   //mostra configuracao de acessos
{
    public static final String ID = "AcessosBloco";

    AcessosBloco(BaseInstallActivity activity)
    {
        super(activity, 140, activity.getString(R.string.Acessos_do_aplicativo));
        this.icone = R.drawable.ic_bloco_acesso;
    }

    @Override
    public void onClick(View view)
    {
        BaseInstallActivity activity = (BaseInstallActivity)this.weakActivity.get();
        if(activity==null)   //tela fechada?
        {
            return;
        }

        //abrir tela de acessos

        activity.log.write("Bloco de Acessos clicado, abrindo tela de acessos");
        Intent intent = new Intent(activity.getApplicationContext(), AcessosActivity.class);
        // The access screen receives the installation as its user string under this key, the same
        // key the arm block uses for the partitions screen.
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        activity.startActivity(intent);
    }

    @Override
    protected String getID()
    {
        return ID;
    }
}
