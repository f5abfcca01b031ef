/*
 * Shows and edits the main PGM number (pgm) within 1 to 65535. It is titled as the right PGM
 * whenever a second number (pgm2) exists. refreshBloco updates both the title and the shown
 * number, defaulting to "1". onClick opens a numeric AlertaDialog whose message follows the same
 * title rule. onAlertaClick validates the entry, swaps with pgm2 on a collision, stores the value,
 * refreshes all blocks and starts a sync.
 */
package torlelor.viawebmobile.gui.configpgm;

import android.text.InputType;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class PGMNumBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback
{
	static final String ID = "PGMNumBloco";
	
	private AlertaDialog alertaDialog;
	
	PGMNumBloco( ConfigPGMActivity activity )
	{
	   super( activity, 40, "" );
	   refreshBloco();
	   
	   // Hooks this block back up as callback of a dialog already registered under this tag, so
	   // its confirmation is not lost.
	   this.alertaDialog = (AlertaDialog) activity.getSupportFragmentManager()
	      .findFragmentByTag( "PGMNumBloco.numAlerta" );
	   if ( this.alertaDialog != null )
	      this.alertaDialog.setCallback( this );
	}
	
	@Override
	protected String getID()
	{ return ID; }
	
	@Override
	public boolean refreshBloco()
	{
	   ConfigPGMActivity activity = (ConfigPGMActivity)
	      weakActivity.get();
	   if ( activity == null )
	      return false;
     
	   // Trocar nome do bloco de acordo com a situacao:
	   //    -> Se nao tem PGM2, nome = "Numero da PGM"
	   //    -> Se tem PGM2, nome = "Numero da PGM da direita"
	   //       (esse caso eh modo PGM dupla onde PGM1 eh que abre)
	   boolean alterou = false;
	   Integer pgm2 = activity.pgm != null ? activity.pgm.getPgm2() : null;
	   String newNome = activity.getString( pgm2 != null ?
         R.string.Numero_da_PGM_da_direita : R.string.Numero_da_PGM );
      // The title is only replaced, and a change only reported, when the resource text differs
      // from the current title.
      if ( !newNome.equals( nome ) )
      {
         nome = newNome;
         alterou = true;
      }
	   
      // O ajuda1 tb eh o numero da PGM...
      Integer num = activity.pgm != null ? activity.pgm.getPgm() : null;
      // A missing PGM or number is shown as "1", the default that onAlertaClick also uses when
      // checking for a collision with pgm2.
      String newAjuda1 = num != null ? num.toString() : "1";
      
      if ( !newAjuda1.equals( ajuda1 ) )
      {
         alterou = true;
         ajuda1 = newAjuda1;
      }
      return alterou;
	}
	
	@Override
	public void onClick( View v )
	{
	   ConfigPGMActivity activity =
	      (ConfigPGMActivity) weakActivity.get();
      if ( activity == null )
         return;
	   activity.log.write(
	      "Bloco de PGMNum clicado, abrindo dialog" +
	      " para digitar numero da PGM" );
	   
	   Integer num2 = activity.pgm != null ? activity.pgm.getPgm2() : null;
	   
	   // The dialog and its five-digit numeric field are created once. The message is set on every
	   // click because pgm2 can appear or disappear between clicks.
	   if ( this.alertaDialog == null )
	   {
   	   this.alertaDialog = new AlertaDialog();
   	   this.alertaDialog
   	      .setBotaoOK( R.string.OK )
   	      .setBotaoCancel( R.string.Cancelar );
         this.alertaDialog.configureEditText( InputType.TYPE_CLASS_NUMBER )
            .setMaxLength( 5 );
	   }
	   
      // Mensagem do dialog de acordo com a situacao, igual ao nome do bloco
      this.alertaDialog.setMensagem( num2 != null ?
         R.string.Numero_da_PGM_da_direita : R.string.Numero_da_PGM );
	   
	   Integer num = activity.pgm != null ? activity.pgm.getPgm() : null;
	   this.alertaDialog
  	      .setEditTextText( num != null ? num.toString() : "1" )
         .setCallback( this )
         .show( activity.getSupportFragmentManager(), "PGMNumBloco.numAlerta" );
   }

   @Override
   public void onAlertaClick( boolean confirmado )
   {
      if ( !confirmado || this.alertaDialog == null )
         return;
      String numero = alertaDialog.editTextText;
      if ( numero == null )
         return;
      
      ConfigPGMActivity activity =
         (ConfigPGMActivity) weakActivity.get();
      if ( activity == null )
         return;
      
      Integer num;
      try
      {
         // Empty text means null, which is shown as 1. Numbers below 1 or above 65535 reuse the
         // NumberFormatException path, so they are logged and ignored like non-numeric text.
         if ( numero.equals( "" ) )
            num = null;
         else
         {
            num = Integer.parseInt( numero );
            if ( num < 1 || num > 65535 )
               throw new NumberFormatException();
         }
      }
      catch ( NumberFormatException e )
      {
         activity.log.write(
            "Usuario alterou numPGM para %s," +
            " mas nao eh numero valido! Fique com o que tem",
            numero );
         return;
      }
      
      if ( activity.pgm == null )
         activity.pgm = activity.install.pgms.criarNovo();
      
      Integer num1Atual = activity.pgm.getPgm();
      // An unchanged number returns without syncing.
      if ( num1Atual != null && num1Atual.equals( num ) )
         return;
      
      Integer num2Atual = activity.pgm.getPgm2();
      // A collision with pgm2 moves the old pgm into pgm2. For example, with pgm 4 and pgm2 7,
      // entering 7 sets pgm2 to 4 and pgm to 7. With pgm 4 and pgm2 1, clearing the field would
      // display 1 too, so pgm2 becomes 4 and pgm becomes null.
      if ( num2Atual != null &&
         ( (num2Atual == 1 && num == null ) || num2Atual.equals( num )) )
      {
         // Tentando trocar numPGM para o mesmo valor de numPGM2 (ou para o mesmo
         // valor de 1 se numPGM2 = null) deve sincronizar resultando em
         // numPGM2 diferente. Entao trocar o outro numero de um para o outro.
         int valor1Atual = num1Atual != null ? num1Atual : 1;
         activity.log.write(
            "Usuario alterou numPGM para %d, alterando numPGM2 para %d" +
            " e iniciando sincronizacao",
            num != null ? num : -1, valor1Atual );
         activity.pgm.setPgm2( valor1Atual );
      }
      else // Trocar numPGM, mas nao numPGM2
         activity.log.write( 
            "Usuario alterou numPGM para %d, iniciando sincronizacao",
            num != null ? num : -1 );
      
      activity.pgm.setPgm( num );
      Config config = activity.memoryStorage.getConfig();
      if ( config != null )
      {
         // Every block is refreshed because the swap may also have changed pgm2, which
         // PGMNum2Bloco displays.
         activity.refreshBlocos( config );
         activity.iniciarSincronizacao( config, false );
      }
      else
         activity.log.write(
            "Trocou numPGM, mas ERRO config retornado" +
            " pelo memoryStorage is null!!" );
   }
}
