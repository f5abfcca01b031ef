/*
 * Shows one license as a block with a gray name, an icon chosen by license type, and a help line
 * that gives the expiry date or says the license is permanent. The constructor computes the block
 * position, fills the name and icon, and then calls refreshBloco once so the help text is ready
 * before the block is first drawn. Later refreshBloco calls rebuild that text and report whether
 * it changed. getID builds the block key from the license id, so each license maps to a single
 * key.
 */
package torlelor.viawebmobile.gui.licenca;

import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;

import java.util.Date;
import java.util.GregorianCalendar;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.LicencaData;
import torlelor.viawebmobile.config.TipoLicenca;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;

class VigenteBloco extends IconeNomeBloco
{
   private LicencaData licenca;
   
   VigenteBloco(BaseActivity activity, LicencaData licenca)
   {
      // A posicao do bloco deriva do tempo decorrido desde a validade (ou de um valor padrao se nao ha validade)
      super(activity, (int)((((licenca.getValidade() != null)? (GregorianCalendar.getInstance().getTimeInMillis() / 1000L) - licenca.getValidade() : 432000L)) / 43200L), "");
      
      this .licenca = licenca;
      nomeColor = Color.GRAY;
      // A null type is treated as DIRECT, so the switch never receives null; the default branch
      // leaves nome and icone as the parent set them.
      TipoLicenca tipo = (licenca.getTipo() == null? TipoLicenca.DIRECT : licenca.getTipo());
      switch (tipo)
      {
         case DEMO:
           nome = activity.getString(R.string.Assinatura_Demonstracao);
           icone = R.drawable.ic_bloco_alarme;
           break;
         case DIRECT:
           nome = activity.getString(R.string.Licenca_Viaweb_Direct);
           icone = R.drawable.ic_bloco_alarme;
           break;
         case PLUS:
           nome = activity.getString(R.string.Assinatura_Plus);
           icone = R.drawable.ic_bloco_plus;
           break;
         case CONDOMINIO:
           nome = activity.getString(R.string.Assinatura_Condominio);
           icone = R.drawable.ic_bloco_condo;
           break;
         default:
           break;
      }
      // Fills ajuda1 before the first draw; the changed flag it returns is not needed here.
      refreshBloco();
   }

   @Override
   protected String getID()
   {
      return getID(licenca.idLicenca);
   }
   
   public static String getID(int idLicenca)
   {
      return "VigenteBloco" + idLicenca;
   }
   
   /**Atualiza as informações do bloco da tela. Retorna true se o bloco mudou alguma informação na tela** */
   @Override
   public boolean refreshBloco()
   {
      BaseActivity activity = weakActivity.get();
      // If the activity has been collected nothing is rebuilt and false tells the caller there is
      // nothing to redraw.
      if (activity == null)
         return false;
      
      String novoAjuda1;
      Long validade = licenca.getValidade();
      if (validade != null)
         novoAjuda1 = activity.getString(R.string.Assinatura_valida_ate_X, (DateFormat.getDateFormat(activity.getBaseContext())).format(new Date((long) validade * 1000L)));
      else
         novoAjuda1 = activity.getString(R.string.Licenca_permanente);

      // Verifica se houve alguma mudança
      boolean mudou = (! novoAjuda1.equals(ajuda1));
      ajuda1 = novoAjuda1;
      
      return mudou;
   }

   @Override
   public void onClick(View view)
   {
   }
}
