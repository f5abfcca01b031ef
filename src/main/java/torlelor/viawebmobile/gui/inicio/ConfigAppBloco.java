/*
 * Fixed home-screen block with the settings icon and label that opens the app settings screen when
 * tapped.
 */
package torlelor.viawebmobile.gui.inicio;

import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;
import torlelor.viawebmobile.gui.configapp.ConfigAppActivity;

/**
 * Bloco para abrir a configuracao do app
 * 
 */

class ConfigAppBloco extends IconeNomeBloco {
  
  /**
   * Lets the home screen look up the existing block so criarConfigAppBloco adds it only once.
   */
  static final String ID = "ConfigAppBloco";
  
  
  ConfigAppBloco(@NonNull final BaseActivity activity) {
    super(activity, 110, activity.getString(R.string.Configuracoes));
    this.icone = R.drawable.ic_bloco_config;
  }

  
  @Override
  protected String getID() {
    return ID;
  }
  

  @Override
  public void onClick(@NonNull final View bloco) {
    final BaseActivity activity = (BaseActivity) weakActivity.get();
    // The activity is held weakly, so a tap after it is gone does nothing.
    if(activity == null)
      return;
    
    // abre a tela de configuracao do app
    activity.log.write("Bloco de ConfigApp clicado, abrindo tela Configuracoes");
    activity.startActivity(new Intent(activity.getApplicationContext(), ConfigAppActivity.class));
  }

}
