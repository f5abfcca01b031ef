/*
 * Filter toggle shown with an on and an off icon. A click first lets the parent toggle the button,
 * then hands the resulting checked state to ativarFiltro, so the list filter follows what the
 * button shows.
 */
package torlelor.viawebmobile.gui.mensagem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.util.PushPullButton;

public class FiltroEventButton extends PushPullButton
{
   FiltroEventButton(MensagensActivity activity)
   {
      super(activity, false, R.drawable.ic_botao_filtro, R.drawable.ic_botao_filtro_off);
   }

   void loadIdRes()
   {
      super.setIdRes(R.id.buttonFiltro,
                     R.id.spinIndicatorFiltro,
                     R.id.aguardeFiltroTextView);
   }

   @Override
   public void onClick()
   {
      // Runs before the activity checks so that Checked() below reads the state after this click.
      super.onClick();
      
      MensagensActivity activity = (MensagensActivity) weakActivity.get();
      if (activity == null || activity.install == null)
         return;

      activity.log.write("Botao de Filtrar eventos clicado");
      activity.ativarFiltro(this.Checked());
   }
}
