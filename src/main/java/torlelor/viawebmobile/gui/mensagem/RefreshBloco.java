/*
 * Spinner block whose ID is a constant, so every instance maps to the same key; 10000 is passed
 * unchanged to SpinBloco.
 */
package torlelor.viawebmobile.gui.mensagem;

import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.bloco.SpinBloco;

class RefreshBloco extends SpinBloco
{
   public static final String ID = "RefreshBloco";
   
   RefreshBloco(BaseActivity activity)
   {
      super(activity, 10000);
   }

   @Override
   protected String getID()
   {
      return ID;
   }
}
