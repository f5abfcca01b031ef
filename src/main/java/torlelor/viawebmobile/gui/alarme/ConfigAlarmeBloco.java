/*
 * Dashboard block that opens the alarm configuration screen for the current installation when
 * tapped; BaseAlarmeActivity adds it whenever it is absent, and it overrides no delete hooks.
 */
package torlelor.viawebmobile.gui.alarme;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;
import torlelor.viawebmobile.gui.config.ConfigAlarmeActivity;

class ConfigAlarmeBloco extends IconeNomeBloco
{
  public static final String ID = "ConfigAlarmeBloco";

  ConfigAlarmeBloco(BaseInstallActivity activity)
  {
    super(activity, 130, activity.getString(R.string.Configurar_alarme));
    this.icone = R.drawable.ic_bloco_config;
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

    activity.log.write("Bloco de ConfigAlarme clicado, abrindo tela Configurar Alarme");

    Intent intent = new Intent(activity.getApplicationContext(), ConfigAlarmeActivity.class);
    // The installation is identified by its user, under the same extra key the other blocks pass
    // to their screens.
    intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
    activity.startActivity(intent);
  }//of onClick

}//of class ConfigAlarmeBloco extends IconeNomeBloco
