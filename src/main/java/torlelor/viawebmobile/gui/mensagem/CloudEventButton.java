/*
 * Radio button that switches the message list to cloud events. loadIdRes binds its button,
 * spinner, wait text and box ids, and a click calls SelecioneEventos(false), the opposite of
 * EqtoEventButton, which passes true.
 */
package torlelor.viawebmobile.gui.mensagem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.util.RadioButton;

public class CloudEventButton extends RadioButton
{
   CloudEventButton(MensagensActivity activity, boolean inicialmenteApertado)
   {
      super(activity);
   }

   void loadIdRes()
   {
      super.setIdRes(R.id.buttonCloud,
                     R.id.spinIndicatorCloud,
                     R.id.aguardeCloudTextView,
                     R.id.boxCloud);
   }

   @Override
   public void onClick()
   {
      MensagensActivity activity = (MensagensActivity) weakActivity.get();
      // Clicks are dropped while the activity is gone or has no install loaded, since there would
      // be no events to switch to.
      if (activity == null || activity.install == null)
         return;

      activity.log.write("Botao de Selecionar eventos da nuvem clicado, alternar para evento da nuvem");
      activity.SelecioneEventos(false);
   }
}
