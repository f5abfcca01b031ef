/*
 * Shows and edits the activation time in seconds of the second PGM (tempoPGM2). Stored values from
 * 0 to 65535 are accepted, and 0 or none is shown as unlimited. refreshBloco keeps the last shown
 * time in a field and rebuilds the label only when the stored value differs. onClick opens a
 * numeric AlertaDialog. onAlertaClick validates the entry, stores it in the PGM (creating one if
 * needed), refreshes all blocks and starts a sync.
 */
package torlelor.viawebmobile.gui.configpgm;

import android.text.InputType;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class PGMTempo2Bloco extends NomeAjudaBloco
   implements AlertaDialog.AlertaCallback
{
	static final String ID = "PGMTempo2Bloco";
	
	/**
	 * Caches the time last rendered into ajuda1. Starting at -1 makes the first refresh build the
	 * label for any stored time of 0 or more.
	 */
	private int tempoPGM2 = -1;
	private AlertaDialog alertaDialog;
	
	PGMTempo2Bloco( ConfigPGMActivity activity )
	{
	   super( activity, 55, activity.getString( R.string.Tempo_de_ativacao_da_PGM_esquerda ) );
	   refreshBloco();
	   
	   // Reattaches this block as callback of a dialog already registered under this tag, so a
	   // restored dialog still delivers its result here.
	   this.alertaDialog = (AlertaDialog) activity.getSupportFragmentManager()
	      .findFragmentByTag( "PGMTempo2Bloco.tempoAlerta" );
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
	   
	   Integer tempo = activity.pgm != null ? activity.pgm.getTempoPGM2() : null;
	   // No stored time is treated as 0, which is labelled Ilimitado.
	   if ( tempo == null )
	      tempo = 0;
	   boolean alterou = false;
	   if ( this.tempoPGM2 != tempo )
	   {
	      alterou = true;
	      this.tempoPGM2 = tempo;
	      // For example, a time of 30 picks the plural form of X_segundos for quantity 30 and
	      // formats 30 into it, while 0 gives the Ilimitado text.
	      ajuda1 =
	         tempo > 0 ? activity.getResources().getQuantityString(
	            R.plurals.X_segundos, tempo, tempo )
            : activity.getString( R.string.Ilimitado );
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
	      "Bloco de PGMTempo2 clicado, abrindo dialog" +
	      " para digitar tempo da PGM 2" );
	   
	   // Created once with a fixed message and a five-digit numeric field.
	   if ( this.alertaDialog == null )
	   {
   	   this.alertaDialog = new AlertaDialog();
   	   this.alertaDialog
   	      .setMensagem( R.string.Tempo_de_ativacao_em_segundos )
   	      .setBotaoOK( R.string.OK )
   	      .setBotaoCancel( R.string.Cancelar );
   	   this.alertaDialog
   	      .configureEditText( InputType.TYPE_CLASS_NUMBER )
   	      .setMaxLength( 5 );
	   }
	
	   // The field is prefilled only for a positive time, so an unlimited time opens empty.
	   this.alertaDialog
  	      .setEditTextText( tempoPGM2 > 0 ?
  	         String.valueOf( tempoPGM2 ) : null )
         .setCallback( this )
         .show( activity.getSupportFragmentManager(), "PGMTempo2Bloco.tempoAlerta" );
   }

   @Override
   public void onAlertaClick( boolean confirmado )
   {
      if ( !confirmado || this.alertaDialog == null )
         return;
      String tempo = alertaDialog.editTextText;
      if ( tempo == null )
         return;
      
      ConfigPGMActivity activity =
         (ConfigPGMActivity) weakActivity.get();
      if ( activity == null )
         return;
      
      Integer tempoPGM2;
      try
      {
         // Empty text stores null and "0" stores 0, and both display as unlimited. Values outside
         // 0 to 65535 go to the catch, where they are logged and ignored.
         if ( tempo.equals( "" ) )
            tempoPGM2 = null;
         else
         {
            tempoPGM2 = Integer.parseInt( tempo );
            if ( tempoPGM2 < 0 || tempoPGM2 > 65535 )
               throw new NumberFormatException();
         }
      }
      catch ( NumberFormatException e )
      {
         activity.log.write(
            "Usuario alterou tempoPGM2 para %s," +
            " mas nao eh numero valido! Fique com o que tem",
            tempo );
         return;
      }
      
      activity.log.write(
         "Usuario alterou tempoPGM2 para %s" +
         ", iniciando sincronizacao", tempo );
      if ( activity.pgm == null )
         activity.pgm = activity.install.pgms.criarNovo();
      activity.pgm.setTempoPGM2( tempoPGM2 );
      Config config = activity.memoryStorage.getConfig();
      // The refresh and the sync happen only when memoryStorage returns a config; otherwise the
      // new time is logged and kept in activity.pgm.
      if ( config != null )
      {
         activity.refreshBlocos( config );
         activity.iniciarSincronizacao( config, false );
      }
      else
         activity.log.write(
            "Trocou tempoPGM2, mas ERRO config retornado" +
            " pelo memoryStorage is null!!" );
   }
}
