/*
 * Dashboard block for disarming: a tap opens the partitions screen in disarm mode, and deleting it
 * hides it by clearing the show-disarm flag in the installation's diversos settings.
 * BaseAlarmeActivity.refreshDesarmarBloco reads that flag to drop the block. Deletion requires the
 * CONFIG_APP permission in both canDelete and onDelete.
 */
package torlelor.viawebmobile.gui.alarme;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;
import torlelor.viawebmobile.gui.particoes.ParticoesActivity;

class DesarmarBloco extends IconeNomeBloco
{
  public static final String ID = "DesarmarBloco";

  DesarmarBloco(BaseInstallActivity activity)
  {
    super(activity, 20, activity.getString(R.string.Desarmar));
    this.icone = R.drawable.ic_bloco_desarmar;
  }

  @Override
  protected String getID()
  {
    return ID;
  }

  @Override
  public void onClick(View v)
  {
    BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
    if (activity == null || activity.install == null) return;

    activity.log.write("Bloco de Desarmar clicado, abrindo tela Particoes");

    Intent intent = new Intent(activity.getApplicationContext(), ParticoesActivity.class);
    intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
    // The same partitions screen serves other uses; this flag puts it in disarm mode.
    intent.putExtra("ParticoesActivity.ModoDesarmar", true);

    activity.startActivity(intent);
  }

  @Override
  public boolean canDelete()
  {
    BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
    // With no activity or installation the block is treated as not deletable.
    if (activity == null || activity.install == null) return false;

    //soh configurar o alarme quem pode
    return activity.install.getPermissao(TipoPermissao.CONFIG_APP);
  }

  @Override
  public boolean onDelete()
  {
    boolean canDelete = false;

    BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
    if (activity != null)
    {
      //soh configurar o alarme quem pode
      canDelete = activity.install.getPermissao(TipoPermissao.CONFIG_APP);
      if (canDelete)
      {
        activity.log.write("Bloco de Desarmar clicado para apagar, marcando para excluir");
        // After the caller syncs the config and refreshes, refreshDesarmarBloco sees the flag
        // false and removes the block.
        activity.install.obterCriarDiversos().setMostrarDesarmar(false);
      }
    }

    // False when the permission is missing, so the block stays on the dashboard.
    return canDelete;
  }//of onDelete

}//of class DesarmarBloco extends IconeNomeBloco
