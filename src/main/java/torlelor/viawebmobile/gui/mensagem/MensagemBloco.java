/*
 * One message row whose name and up to two help lines come from the parts of a MensagemData.
 * Selection is kept in the block: setSelected raises a pending-refresh flag only when the value
 * really changes, and refreshBloco reports that flag once and clears it. A click sends the row
 * position to didSelecRowAt, and rows cannot be moved.
 */
package torlelor.viawebmobile.gui.mensagem;

import android.view.View;

import torlelor.viawebmobile.config.MensagemData;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;

public class MensagemBloco extends NomeAjudaBloco
{
   public int idMensagem;
   private boolean needRefresh;
   protected boolean isSelected;
   
   MensagemBloco(MensagensActivity activity, MensagemData record)
   {
      super(activity, record.idMensagem, "");
      
      // Parts after the third are ignored; a null result leaves the text fields as the parent set
      // them, with an empty name.
      String texto[] = record.getMessageParts(activity.getApplicationContext(), activity.install);
      if (texto != null)
      {
         this.nome = texto[0];
         if (texto.length > 1)
            this.ajuda1 = texto[1];
         if (texto.length > 2)
            this.ajuda2 = texto[2];
      }
      this.idMensagem = record.idMensagem;
      needRefresh = false;
      isSelected = false;
   }

   @Override
   protected String getID()
   {
      return getID(idMensagem);
   }
   
   public static String getID(int idMensagem)
   {
      return "MensagemBloco" + idMensagem;
   }
   
   /**Atualiza as informações do bloco da tela. Retorna true se o bloco mudou alguma informação na tela** */
   @Override
   public boolean refreshBloco()
   {
      // The flag is consumed here, so a second call returns false until setSelected changes the
      // selection again.
      if (needRefresh)
      {
         needRefresh = false;
         return true;
      }
      return false;
   }
   
   public void setSelected(boolean selected)
   {
      if (this.isSelected != selected)
         needRefresh = true;
      this.isSelected = selected;
   }
   
   public boolean getSelected()
   {
      return isSelected;
   }

   @Override
   public void onClick(View view)
   {
      MensagensActivity activity = (MensagensActivity) weakActivity.get();
      if (activity == null)
         return;
      
      activity.didSelecRowAt(getPosicao());
   }
   
   @Override
   public String toString()
   {
      // Parts are joined with no separator, and a null part appears as the text "null" by Java
      // string concatenation.
      return nome + ajuda1 + ajuda2;
   }
   
   @Override
   public boolean canMove()
   {
      return false;
   }
}
