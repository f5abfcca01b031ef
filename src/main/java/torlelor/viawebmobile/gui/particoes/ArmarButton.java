/*
 * Arms the selected partitions. The constructor's generic bound makes the host both a
 * BaseInstallActivity and an IArmavel, since every method casts the weak activity to one or both.
 * A click or armarAutomatico uses a saved password directly; otherwise a password dialog, kept in
 * the FragmentManager under a fixed tag, calls back onNumKeyboardSuccess. That method either asks
 * the activity to verify and save the password first, or queues the arm command, records
 * partitions and inhibited zones, and starts command execution. loadIdRes must run whenever views
 * are recreated, to rebind ids and deal with a dialog left behind.
 */
package torlelor.viawebmobile.gui.particoes;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.gui.util.NumKeyboardDialog;
import torlelor.viawebmobile.gui.util.ToolbarButton;

public class ArmarButton extends ToolbarButton implements NumKeyboardDialog.NumKeyboardCallback
{
   /**
    * Last dialog found or created; it can be null, in which case fecharTelaSenha does nothing.
    */
   private NumKeyboardDialog numKeyboardDialog;

   public <TActivity extends BaseInstallActivity & ArmarButton.IArmavel> ArmarButton(TActivity activity)
   {
      super(activity);
   }
   
   public void loadIdRes(boolean isRotating)
   {
      super.setIdRes(R.id.buttonArmar,
                     R.id.spinIndicatorArmar,
                     R.id.aguardeArmarTextView);
      
      BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
      if (activity == null)
         return;
      
      FragmentManager fm = activity.getSupportFragmentManager();
      // The FragmentManager restores the dialog after a configuration change, but this button is a
      // new object, so the dialog has to be found by its tag to reach it.
      numKeyboardDialog = (NumKeyboardDialog) fm.findFragmentByTag("ArmarButton.numKeyboardDialog");
      if (numKeyboardDialog != null)
      {
         // After rotation the restored dialog stays open and is pointed at this button; after a
         // restart it is removed so a password screen does not pop up unasked.
         if (isRotating)
         {
            activity.log.write("Device girando, reanexa tela de senha de Armar");
            numKeyboardDialog.setCallback(this);
         }
         else
         {
            activity.log.write("App reiniciando, nao abra a tela de senha de Armar");
            fecharTelaSenha();
         }
      }
   }

   /**Atualiza o texto do botão de armar na interface. Caso tenha alguma partição selecionada, atualiza com a quantidade selecionada**/
   public void refreshTitulo()
   {
      BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
      if (activity == null)
         return;

      int particoesSel = ((IArmavel)activity).getParticoesSel();
      int totParticoes = 0;
      // Counts set bits in the low 8 bits only: particoesSel 5 (binary 101) gives 2, so the title
      // uses the Armar_X text with 2; bits above bit 7 are not counted.
      for (int i = 0; i < 8; ++i)
      {
         if ((particoesSel & (1 << i)) != 0)
            totParticoes++;
      }
      
      if (totParticoes == 0)
         super.setTitulo(activity.getString(R.string.Armar));
      else
         super.setTitulo(activity.getString(R.string.Armar_X, totParticoes));
   }

   void armarAutomatico()
   {
      BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
      if (activity == null || activity.install == null)
         return;

      // A missing diversos is treated the same as having no saved password.
      final String senha = (activity.install.diversos != null? activity.install.diversos.getSenhaArme() : null);
      if (senha == null)
      {
         activity.log.write("OBS: nao pode armar automatico porque nao tem senha salva!");
         return;
      }
      
      int particoesSel = ((IArmavel)activity).getParticoesSel();
      // Checked here so the automatic path just logs a note and returns, rather than reaching the
      // error log in onNumKeyboardSuccess.
      if (particoesSel == 0)
      {
         activity.log.write("OBS: nao pode armar automatico porque nao tem particoes selecionadas");
         return;
      }
      
      // false sends the saved password straight to command creation, skipping the verify-and-save
      // path.
      onNumKeyboardSuccess(senha, false);
   }
   
   @Override
   public void onClick()
   {
      BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
      if (activity == null || activity.install == null)
         return;

      // Obtem a senha salva no InstallData, tenta armar sem pedir pro usuárioi digitar
      String senha = (activity.install.diversos != null? activity.install.diversos.getSenhaArme() : null);
      // With a saved password no dialog is shown at all.
      if (senha != null)
         onNumKeyboardSuccess(senha, false);
      else
      {
         activity.log.write("Botao de Armar clicado, abrindo janela de senha");
         FragmentManager fm = activity.getSupportFragmentManager();
         numKeyboardDialog = (NumKeyboardDialog) fm.findFragmentByTag("ArmarButton.numKeyboardDialog");
         // Reuses a dialog already registered under the tag, so repeated clicks never stack two
         // dialogs.
         if (numKeyboardDialog == null)
         {
            numKeyboardDialog = new NumKeyboardDialog();
            numKeyboardDialog.configurar(R.string.Digite_a_senha_para_armar,
                                         R.string.Armar,
                                         R.string.Cancelar,
                                         4,
                                         6,
                                         true,
                                         null,
                                         this);
            numKeyboardDialog.mostrarSalvarSenha();
            fm.beginTransaction().add(numKeyboardDialog, "ArmarButton.numKeyboardDialog").commit();
         }
         else
         {
            //Apagar o texto de senha digitado anteriormente se voltar essa tela depois de girar o device
            numKeyboardDialog.apagarString();
         }
      }
   }

   public void fecharTelaSenha()
   {
      BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
      if (activity == null || numKeyboardDialog == null)
         return;

      // commit throws IllegalStateException once the activity has saved its state; the fallback
      // removes the dialog anyway, accepting that the removal may be lost if that state is later
      // restored.
      try
      {
         activity.getSupportFragmentManager().beginTransaction().remove(numKeyboardDialog).commit();
      }
      catch(IllegalStateException ise)
      {
         activity.log.write("ERRO, IllegalStateException fechando teclado para armar: %s",
                            AppException.toDebugString(ise));
         //caso nao conseguiu commitar, tentar de novo sem lancar excecao de Illegal
         activity.getSupportFragmentManager().beginTransaction().remove(numKeyboardDialog).commitAllowingStateLoss();
      }
   }
   
   @Override
   public void onNumKeyboardSuccess(String senha, boolean salvarSenha)
   {
      BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
      // Without commandControl no command could be queued, so nothing is done.
      if (activity == null || activity.install == null || activity.commandControl == null)
         return;
      
      IArmavel objArme = (IArmavel)activity;
      int particoes = objArme.getParticoesSel();
      // Checked again because the selection can change while the dialog is open.
      if (particoes == 0)
      {
         activity.log.write("ERRO: nao temos particoes selecionadas!");
         return;
      }
      
      ArrayList<Integer> zonasInibidas = objArme.getZonasInibir();
      // A null list counts as zero zones, which only changes the log text; the list itself is
      // passed on as is.
      int totalInibir = ((zonasInibidas != null)? zonasInibidas.size() : 0);
      if (totalInibir > 0)
         activity.log.write("Senha digitada ou salva pelo usuario, criando comando para armar inibindo %d zonas", totalInibir);
      else
         activity.log.write("Senha digitada ou salva pelo usuario, criando comando para armar");
      
      try
      {
         // The verify-and-save path queues no arm command here; it only calls verificarSenha with
         // true, where DesarmarButton passes false for the same path, and starts the spinner.
         if (salvarSenha)
         {
            activity.log.write("Quer armar e salvar a senha digitada, verificando no alarme antes");
            ((IArmavel) activity).verificarSenha(senha, true);
            super.mostrarSpinGirando(true);
         }
         else
         {
            //cadastra o comando
            boolean comandoCriado = activity.commandControl.armarParticoes(particoes, senha, zonasInibidas);
            
            //salva quais partições e zonas inibidas, pois precisa atualizar o estado das zonas que ficaram inibidas depois de armar
            ((IArmavel) activity).salvarPartsArmarComInibir(comandoCriado);
            
            //inicia a execução da lista de comandos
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
         .show(activity.getSupportFragmentManager(), "ArmarButton.commAlerta");
      }
   }
   
   @Override
   public void onNumKeyboardCancel()
   {
      BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
      if (activity == null)
         return;
      
      activity.log.write("Cancelando tela de senha");
   }

   /**Deve ser implementado pela activity que usa o botao de armar**/
   public interface IArmavel
   {
      public void verificarSenha(String senhaDigitada, boolean salvarSenha);
      public void salvarPartsArmarComInibir(boolean mostrarToastSalvo);
      public int getParticoesSel();
      public ArrayList<Integer> getZonasInibir();
   }
}
