/*
 * Radio button that switches the message list to local events. It binds its four view ids like
 * CloudEventButton, and a click calls SelecioneEventos(true) after checking that the activity and
 * its install still exist.
 */
package torlelor.viawebmobile.gui.mensagem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.util.RadioButton;

public class EqtoEventButton extends RadioButton
{
   EqtoEventButton(MensagensActivity activity)
   {
      super(activity);
   }

   void loadIdRes()
   {
      super.setIdRes(R.id.buttonEqto,
                     R.id.spinIndicatorEqto,
                     R.id.aguardeEqtoTextView,
                     R.id.boxEqto);
   }

   @Override
   public void onClick()
   {
      MensagensActivity activity = (MensagensActivity) weakActivity.get();
      if (activity == null || activity.install == null)
         return;

      activity.log.write("Botao de Selecionar eventos do eqto clicado, alternar para eventos locais");
      activity.SelecioneEventos(true);
   }
}
