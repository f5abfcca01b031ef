/*
 * Base block that opens the add-alarm screen when tapped, with a fixed ID and an icon taken from
 * the overridable getIcone. refreshBloco reads getIcone again and reports a change only when the
 * icon differs, so a subclass changes the icon just by overriding getIcone.
 */
package torlelor.viawebmobile.gui.inicio;

import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.addalarme.AddAlarmeActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;

/**
 * Bloco: Adicionar novos alarmes
 * 
 */

abstract class BaseAddAlarmeBloco extends IconeNomeBloco {

  static final String ID = "AddAlarmeBloco";

  
  BaseAddAlarmeBloco(@NonNull final BaseActivity activity) {
    super(activity, 120, activity.getString(R.string.Outros_alarmes));
    
    // Calls a possibly overridden method during construction, so the override runs before its own
    // class's fields are set.
    this.icone = getIcone();
  }

  
  int getIcone() {
    return R.drawable.ic_bloco_adicionar;
  }
  
  
  @Override
  protected String getID() {
    return ID;
  }

  @Override
  public boolean refreshBloco() {
    // Returns true only on a real change, for example from the allowed icon to the not-allowed one
    // after logout.
    final int newIcone = getIcone();
    if(icone != newIcone) {
      icone = newIcone;
      return true;
    }
    return false;
  }
  
  
  @Override
  public void onClick(@NonNull final View notUsed) {
    final BaseActivity activity = weakActivity.get();
    if(activity == null)
      return;
    
    // abre a tela de adicionar alarme
    activity.log.write("Bloco de AddAlarme clicado, abrindo tela Adicionar Alarme");
    activity.startActivity(new Intent(activity.getApplicationContext(), AddAlarmeActivity.class));
  }

}
