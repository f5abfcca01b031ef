/*
 * Shows and edits the second PGM number (pgm2), labelled as the left PGM, and accepts 1 to 65535
 * or empty. refreshBloco shows the stored number, or "2" when none is set. onClick opens a numeric
 * AlertaDialog prefilled the same way. onAlertaClick validates the entry and swaps it with the
 * first number when the two would collide. It then stores the value, refreshes every block and
 * starts a sync.
 */
package torlelor.viawebmobile.gui.configpgm;

import android.text.InputType;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class PGMNum2Bloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback
{
	static final String ID = "PGMNum2Bloco";
	
	private AlertaDialog alertaDialog;
	
	PGMNum2Bloco( ConfigPGMActivity activity )
	{
	   super( activity, 45, activity.getString( R.string.Numero_da_PGM_da_esquerda ) );
	   refreshBloco();
	   
	   // Reconnects a dialog already registered under this tag, for example one restored with the
	   // activity, to this block as its callback.
	   this.alertaDialog = (AlertaDialog) activity.getSupportFragmentManager()
	      .findFragmentByTag( "PGMNum2Bloco.numAlerta" );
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
     
      // A missing PGM or pgm2 is displayed as "2", the same default the swap in onAlertaClick
      // assumes.
      Integer num = activity.pgm != null ? activity.pgm.getPgm2() : null;
      String newAjuda1 = num != null ? num.toString() : "2";
      boolean alterou = false;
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
	      "Bloco de PGMNum2 clicado, abrindo dialog" +
	      " para digitar numero da PGM 2" );
	   
	   // Built once: the message never varies here, and five digits is enough for the 65535 limit.
	   if ( this.alertaDialog == null )
	   {
   	   this.alertaDialog = new AlertaDialog();
   	   this.alertaDialog
   	      .setMensagem( R.string.Numero_da_PGM_da_esquerda )
   	      .setBotaoOK( R.string.OK )
   	      .setBotaoCancel( R.string.Cancelar );
   	   this.alertaDialog
   	      .configureEditText( InputType.TYPE_CLASS_NUMBER )
   	      .setMaxLength( 5 );
	   }
      
	   Integer num2 = activity.pgm != null ? activity.pgm.getPgm2() : null;
	   this.alertaDialog
  	      .setEditTextText( num2 != null ? num2.toString() : "2" )
         .setCallback( this )
         .show( activity.getSupportFragmentManager(), "PGMNum2Bloco.numAlerta" );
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
      
      Integer num2;
      // Empty text becomes null, meaning the default. Values outside 1 to 65535 are thrown into
      // the same catch as non-numeric text, so "0", "70000" or "abc" are only logged and the PGM
      // is left as it was.
      try
      {
         if ( numero.equals( "" ) )
            num2 = null;
         else
         {
            num2 = Integer.parseInt( numero );
            if ( num2 < 1 || num2 > 65535 )
               throw new NumberFormatException();
         }
      }
      catch ( NumberFormatException e )
      {
         activity.log.write(
            "Usuario alterou numPGM2 para %s," +
            " mas nao eh numero valido! Fique com o que tem",
            numero );
         return;
      }
      
      if ( activity.pgm == null )
         activity.pgm = activity.install.pgms.criarNovo();
      
      Integer num2Atual = activity.pgm.getPgm2();
      // Entering the number already stored ends here without a sync. When both the stored and the
      // new value are null, execution continues.
      if ( num2Atual != null && num2Atual.equals( num2 ) )
         return;
      
      Integer num1Atual = activity.pgm.getPgm();
      // The two numbers must stay different, so a collision moves the old pgm2 into pgm. For
      // example, with pgm 3 and pgm2 5, entering 3 sets pgm to 5 and pgm2 to 3. With both unset,
      // entering 1 clashes with the default 1, so pgm becomes 2 and pgm2 becomes 1.
      if ( num2 != null &&
         ( (num2 == 1 && num1Atual == null ) || num2.equals( num1Atual )) )
      {
         // Tentando trocar numPGM2 para o mesmo valor de numPGM (ou para o mesmo
         // valor de 1 se numPGM = null) deve sincronizar resultando em
         // numPGM diferente. Entao trocar o outro numero de um para o outro.
         int valor2Atual = num2Atual != null ? num2Atual : 2;
         activity.log.write(
            "Usuario alterou numPGM2 para %d, alterando numPGM para %d" +
            " e iniciando sincronizacao",
            num2, valor2Atual );
         activity.pgm.setPgm( valor2Atual );
      }
      else // Trocar numPGM2, mas nao numPGM
         activity.log.write( 
            "Usuario alterou numPGM2 para %d, iniciando sincronizacao",
            num2 != null ? num2 : -1 );
      
      activity.pgm.setPgm2( num2 );
      Config config = activity.memoryStorage.getConfig();
      if ( config != null )
      {
         // All blocks are refreshed, not only this one, because pgm may also have changed and the
         // PGMNumBloco title depends on whether pgm2 is set.
         activity.refreshBlocos( config );
         activity.iniciarSincronizacao( config, false );
      }
      else
         activity.log.write(
            "Trocou numPGM2, mas ERRO config retornado" +
            " pelo memoryStorage is null!!" );
   }
}
