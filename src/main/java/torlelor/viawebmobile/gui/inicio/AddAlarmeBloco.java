/*
 * Home-screen block for adding alarms that is enabled only when a config is loaded and a social
 * login id is set. Without both it shows the not-allowed icon, and a click shows a dialog offering
 * to open the login screen instead of the add-alarm screen. The dialog is found and shown under
 * one fragment tag, so a dialog that survives in the fragment manager gets this block back as its
 * callback.
 */
package torlelor.viawebmobile.gui.inicio;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.service.LoginSocialManager;

/**
 * Bloco: Adicionar novos alarmes
 * 
 */

class AddAlarmeBloco extends BaseAddAlarmeBloco implements AlertaDialog.AlertaCallback {

  @Nullable private AlertaDialog alertaDialog;


  AddAlarmeBloco(@NonNull final BaseActivity activity) {
    super(activity);
    
    // Rebinds a dialog the fragment manager already holds under this tag, so its OK button still
    // reaches onAlertaClick.
    this.alertaDialog = (AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag("AddAlarmeBloco.addAlarmeAlerta");
    if(this.alertaDialog != null)
      this.alertaDialog.setCallback(this);
  }

  
  
  /**
   * This also runs from the base constructor, before this constructor's body, so it must not rely
   * on alertaDialog.
   */
  @Override
  int getIcone() {
    final BaseActivity activity = weakActivity.get();
    if(activity == null)
      return R.drawable.ic_bloco_naoadd;
    
    // usuario logado no sistema para poder adicionar novos alarmes
    final Config config = activity.memoryStorage.getConfig();
    // Same test as onClick, so the icon matches what a click will do.
    if(config == null || LoginSocialManager.idSocial == null)
      return R.drawable.ic_bloco_naoadd;

    return super.getIcone();
  }
  
  
  @Override
  public void onClick(@NonNull final View notUsed) {
    final BaseActivity activity = weakActivity.get();
    if(activity == null)
      return;
    
    // usuario logado no sistema para poder adicionar novos alarmes
    final Config config = activity.memoryStorage.getConfig();
    if(config == null || LoginSocialManager.idSocial == null) {
      activity.log.write("Bloco de AddAlarme clicado, avisando o usuario para efetuar login");
      
      // The dialog is built once and reused on later clicks.
      if(alertaDialog == null) {
        alertaDialog = new AlertaDialog();
        alertaDialog.setMensagem(R.string.Faca_um_login_para_poder_adicionar_novos_alarmes)
        .setBotaoOK(R.string.Fazer_login)
        .setBotaoCancel(R.string.Cancelar);
      }
      
      alertaDialog.setCallback(this)
      .show(activity.getSupportFragmentManager(), "AddAlarmeBloco.addAlarmeAlerta");
      return;
    }
    
    super.onClick(notUsed);
  }
  

  @Override
  public void onAlertaClick(final boolean clicouOK) {
    if(clicouOK && alertaDialog != null) {
      final BaseActivity activity = weakActivity.get();
      if(activity == null)
        return;
      
      activity.abrirJanelaLogin(false);
    }
  }

}
