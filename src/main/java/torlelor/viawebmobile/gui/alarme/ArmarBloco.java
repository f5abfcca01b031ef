/*
 * Shows an Arm block that opens the partitions screen in arm mode for the current installation.
 * Deleting it needs the CONFIG_APP permission, which both canDelete and onDelete check. A
 * permitted delete turns off the arm display flag in the installation's diversos settings before
 * the list drops the block.
 */
package torlelor.viawebmobile.gui.alarme;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;
import torlelor.viawebmobile.gui.particoes.ParticoesActivity;

class ArmarBloco extends IconeNomeBloco   //mostra icone de bloco armar
{
    public static final String ID = "ArmarBloco";

    ArmarBloco(BaseInstallActivity activity)
    {
        super(activity, 10, activity.getString(R.string.Armar));
        this.icone = R.drawable.ic_bloco_armar;
    }

    @Override
    public void onClick(View view)
    {
        BaseInstallActivity activity = (BaseInstallActivity)this.weakActivity.get();
        // Both the activity and its installation are needed to build the intent, so the tap is
        // ignored if either is missing.
        if(activity==null || activity.install==null)   //tela fechada?
        {
            return;
        }

        //abrir tela de particoes em modo armar

        activity.log.write("Bloco de Armar clicado, abrindo tela Particoes");
        Intent intent = new Intent(activity.getApplicationContext(), ParticoesActivity.class);
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        // This flag is what selects arm mode on the shared partitions screen.
        intent.putExtra("ParticoesActivity.ModoArmar", true);
        activity.startActivity(intent);
    }

    @Override
    public boolean canDelete()
    {
        BaseInstallActivity activity = (BaseInstallActivity)this.weakActivity.get();
        if(activity==null || activity.install==null || !activity.install.getPermissao(TipoPermissao.CONFIG_APP))   //falta permissao para configuracoes?
        {
            return false;
        }
        return true;    //pode apagar
    }

    @Override
    public boolean onDelete()
    {
        BaseInstallActivity activity = (BaseInstallActivity)this.weakActivity.get();
        if(activity==null || !activity.install.getPermissao(TipoPermissao.CONFIG_APP))   //falta permissao para configuracoes?
        {
            return false;   //bloco nao deve ser apagado
        }

        activity.log.write("Bloco de Armar clicado para apagar, marcando para excluir");
        // The block is hidden by saving this flag rather than only by removing the list entry, so
        // the choice is kept in the installation's settings.
        activity.install.obterCriarDiversos().setMostrarArmar(false);
        return true;
    }

    @Override
    protected String getID()
    {
        return ID;
    }
}
