/*
 * Dashboard block that opens the diagnostics screen for the current installation. Removing it sets
 * the show-diagnostics flag in diversos to false, which BaseAlarmeActivity.refreshDiagBloco checks
 * on the next refresh to drop the block. Only users holding the CONFIG_APP permission may delete
 * it.
 */
package torlelor.viawebmobile.gui.alarme;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;
import torlelor.viawebmobile.gui.diagnostico.DiagnosticoActivity;

class DiagnosticoBloco extends IconeNomeBloco
{
  /**
   * Package-private because only BaseAlarmeActivity.refreshDiagBloco looks the block up by this
   * key.
   */
  static final String ID = "DiagnosticoBloco";

  DiagnosticoBloco(BaseInstallActivity activity)
  {
    super(activity, 120, activity.getString(R.string.Diagnostico));
    this.icone = R.drawable.ic_bloco_diagnostico;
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
    if (activity == null) return;

    activity.log.write("Bloco de Diagnostico clicado, abrindo tela de diagnostico");

    Intent intent = new Intent(activity.getApplicationContext(), DiagnosticoActivity.class);
    intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
    activity.startActivity(intent);
  }

  @Override
  public boolean canDelete()
  {
    BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
    // Without an activity or installation, deletion is refused.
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
      // Without permission nothing changes and false tells the adapter to keep the block.
      if (canDelete)
      {
        activity.log.write("Bloco de Diagnostico clicado para apagar, marcando para excluir");
        // The flag stays false in the saved config, so the block remains hidden on later
        // refreshes.
        activity.install.obterCriarDiversos().setMostrarDiagnostico(false);
      }
    }

    return canDelete;
  }//of onDelete

}//of class DiagnosticoBloco extends IconeNomeBloco
