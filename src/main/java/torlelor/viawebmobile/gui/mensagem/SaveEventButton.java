/*
 * Toolbar button whose click logs and then calls the activity's ShareEvents. Clicks are dropped
 * when the activity has been collected or has no install loaded.
 */
package torlelor.viawebmobile.gui.mensagem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.util.ToolbarButton;

public class SaveEventButton extends ToolbarButton
{

   SaveEventButton(MensagensActivity activity)
   {
      super(activity);
   }

   void loadIdRes()
   {
      super.setIdRes(R.id.buttonSave,
                     R.id.spinIndicatorSave,
                     R.id.aguardeSaveTextView);
   }

   @Override
   public void onClick()
   {
      MensagensActivity activity = (MensagensActivity) weakActivity.get();
      if (activity == null || activity.install == null)
         return;

      activity.log.write("Botao de compartilhar eventos clicado");
      activity.ShareEvents();
   }
}
