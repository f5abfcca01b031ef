/*
 * Toolbar button, created disabled, whose click logs and then asks the activity to start editing
 * through clickEdit. Clicks are ignored when the activity has been collected or has no install.
 */
package torlelor.viawebmobile.gui.mensagem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.util.ToolbarButton;

public class EditEventButton extends ToolbarButton
{

   EditEventButton(MensagensActivity activity)
   {
      super(activity);
      super.setEnabled(false);
   }

   void loadIdRes()
   {
      super.setIdRes(R.id.buttonEdit,
                     R.id.spinIndicatorEdit,
                     R.id.aguardeEditTextView);
   }

   @Override
   public void onClick()
   {
      MensagensActivity activity = (MensagensActivity) weakActivity.get();
      if (activity == null || activity.install == null)
         return;

      activity.log.write("Botao de Editar eventos clicado, perguntar se deseja personalizar eventos");
      activity.clickEdit();
   }
}
