/*
 * Disarm counterpart of ArmarButton, tied directly to ParticoesActivity and reading its
 * particoesSel field instead of an interface. It follows the same flow: a saved password skips the
 * dialog, otherwise a dialog kept under its own tag calls back onNumKeyboardSuccess. There are no
 * inhibited zones; after queueing the disarm command it calls salvarPartsDesarmar and then starts
 * command execution. loadIdRes must run after views are recreated, to reattach or close a dialog
 * left in the FragmentManager.
 */
package torlelor.viawebmobile.gui.particoes;

import androidx.fragment.app.FragmentManager;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.gui.util.NumKeyboardDialog;
import torlelor.viawebmobile.gui.util.ToolbarButton;

public class DesarmarButton extends ToolbarButton implements NumKeyboardDialog.NumKeyboardCallback
{
   private NumKeyboardDialog numKeyboardDialog;

   DesarmarButton(ParticoesActivity activity)
   {
      super(activity);
   }

   void loadIdRes(boolean isRotating)
   {
      super.setIdRes(R.id.buttonDesarmar,
                     R.id.spinIndicatorDesarmar,
                     R.id.aguardeDesarmarTextView);
      
      ParticoesActivity activity = (ParticoesActivity) weakActivity.get();
      if (activity == null)
         return;
      
      FragmentManager fm = activity.getSupportFragmentManager();
      // Found by tag because the FragmentManager restores the dialog after a configuration change
      // while this button is a new object.
      numKeyboardDialog = (NumKeyboardDialog) fm.findFragmentByTag("DesarmarButton.numKeyboardDialog");
      if (numKeyboardDialog != null)
      {
         // On rotation the dialog is kept and re-pointed at this button; after a restart it is
         // closed so no password screen appears unasked.
         if (isRotating)
         {
            activity.log.write("Device girando, reanexa tela de senha de Desarmar");
            numKeyboardDialog.setCallback(this);
         }
         else
         {
            activity.log.write("App reiniciando, nao abra a tela de senha de Desarmar");
            fecharTelaSenha();
         }
      }
   }
   
   void desarmarAutomatico()
   {
      ParticoesActivity activity = (ParticoesActivity) weakActivity.get();
      if (activity == null || activity.install == null)
         return;

      // A missing diversos is treated as having no saved password.
      final String senha = (activity.install.diversos != null? activity.install.diversos.getSenhaArme() : null);
      if (senha == null)
      {
         activity.log.write("OBS: nao pode desarmar automatico porque nao tem senha salva!");
         return;
      }
      
      // particoesSel is an Integer, so the null test must come first; comparing null to 0 would
      // throw NullPointerException on unboxing.
      if (activity.particoesSel == null || activity.particoesSel == 0)
      {
         activity.log.write("OBS: nao pode desarmar automatico porque nao tem particoes selecionadas");
         return;
      }
      
      // false sends the saved password straight to command creation, with no verification step.
      onNumKeyboardSuccess(senha, false);
   }
   
   @Override
   public void onClick()
   {
      ParticoesActivity activity = (ParticoesActivity) weakActivity.get();
      if (activity == null || activity.install == null)
         return;

      // Obtem a senha salva no InstallData, tenta desarmar sem pedir pro usuárioi digitar
      String senha = (activity.install.diversos != null? activity.install.diversos.getSenhaArme() : null);
      // With a saved password no dialog is shown.
      if (senha != null)
         onNumKeyboardSuccess(senha, false);
      else
      {
         activity.log.write("Botao de Desarmar clicado, abrindo janela de senha");
         FragmentManager fm = activity.getSupportFragmentManager();
         numKeyboardDialog = (NumKeyboardDialog) fm.findFragmentByTag("DesarmarButton.numKeyboardDialog");
         // Reuses a dialog already registered under the tag, so repeated clicks never open a
         // second one.
         if (numKeyboardDialog == null)
         {
            numKeyboardDialog = new NumKeyboardDialog();
            numKeyboardDialog.configurar(R.string.Digite_a_senha_para_desarmar,
                                         R.string.Desarmar,
                                         R.string.Cancelar,
                                         4,
                                         6,
                                         true,
                                         null,
                                         this);
            numKeyboardDialog.mostrarSalvarSenha();
            fm.beginTransaction().add(numKeyboardDialog, "DesarmarButton.numKeyboardDialog").commit();
         }
         else
         {
            //Apagar o texto de senha digitado anteriormente se voltar essa tela depois de girar o device
            numKeyboardDialog.apagarString();
         }
      }
   }

   void fecharTelaSenha()
   {
      ParticoesActivity activity = (ParticoesActivity) weakActivity.get();
      if (activity == null || numKeyboardDialog == null)
         return;

      // commit throws IllegalStateException after the activity saved its state;
      // commitAllowingStateLoss then removes the dialog anyway, at the risk of losing that removal
      // on restore.
      try
      {
         activity.getSupportFragmentManager().beginTransaction().remove(numKeyboardDialog).commit();
      }
      catch(IllegalStateException ise)
      {
         activity.log.write("ERRO, IllegalStateException fechando teclado para desarmar: %s",
                            AppException.toDebugString(ise));
         //caso nao conseguiu commitar, tentar de novo sem lancar excecao de Illegal
         activity.getSupportFragmentManager().beginTransaction().remove(numKeyboardDialog).commitAllowingStateLoss();
      }
   }
   
   @Override
   public void onNumKeyboardSuccess(String senha, boolean salvarSenha)
   {
      ParticoesActivity activity = (ParticoesActivity) weakActivity.get();
      if (activity == null || activity.install == null || activity.commandControl == null)
         return;
      
      // Checked again because the selection can change while the dialog is open; the null test
      // again guards the unboxing.
      if (activity.particoesSel == null || activity.particoesSel == 0)
      {
         activity.log.write("ERRO: nao temos particoes selecionadas!");
         return;
      }
      
      activity.log.write("Senha digitada ou salva pelo usuario, criando comando para desarmar");
      
      try
      {
         if (salvarSenha)
         {
            activity.log.write("Quer desarmar e salvar a senha digitada, verificando no alarme antes");
            // Only verification is requested here, with false where ArmarButton passes true; no
            // disarm command is queued on this path.
            activity.verificarSenha(senha, false);
            super.mostrarSpinGirando(true);
         }
         else
         {
            // Whether desarmarParticoes created a command is not checked; the partitions are
            // recorded and execution starts either way.
            activity.commandControl.desarmarParticoes(activity.particoesSel, senha);
            
            //precisa salvar quais partições desarmar, para depois atualizar na tela as partições que devem ficar acesas
            activity.salvarPartsDesarmar();
            
            super.mostrarSpinGirando(true);
            // The activity is passed as both arguments.
            activity.commandControl.iniciarExecucao(activity, activity);
         }
      }
      catch (AppException ie)
      {
         // An AppException from these calls is logged and shown in an internal-error alert with
         // its localized message; on the command path it is thrown before the spinner starts.
         activity.log.write("ERRO: senha com caracteres invalidos!");
         new AlertaDialog().setTitulo(R.string.Erro_interno)
         .setMensagem(ie.getLocalizedMessage(activity))
         .show(activity.getSupportFragmentManager(), "DesarmarButton.commAlerta");
      }
   }
   
   @Override
   public void onNumKeyboardCancel()
   {
      // Cancelling only logs; the selection and the numKeyboardDialog field are left unchanged.
      ParticoesActivity activity = (ParticoesActivity) weakActivity.get();
      if (activity == null)
         return;
      
      activity.log.write("Cancelando tela de senha");
   }
}
