/*
 * Shows and edits the name of the off button of the PGM held in ConfigPGMActivity.pgm. For a DUPLA
 * PGM it is titled as the left button. refreshBloco derives the block title (nome) and the shown
 * label (ajuda1) from the PGM type and the stored off name, and falls back to a default word when
 * no name is stored. onClick opens a text AlertaDialog prefilled with the stored name.
 * onAlertaClick writes the confirmed text back into the PGM, creating one if none exists,
 * refreshes this block and starts a sync with the config from memoryStorage. The activity is
 * reached through weakActivity, so each entry point stops when it is gone.
 */
package torlelor.viawebmobile.gui.configpgm;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.PGMData.TipoPGM;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class PGMNomeDesligarBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback
{
	static final String ID = "PGMNomeDesligarBloco";
	
	private AlertaDialog alertaDialog;
	
	PGMNomeDesligarBloco( ConfigPGMActivity activity )
	{
	   super( activity, 70, "" );
	   refreshBloco();
	   
	   // Finds a dialog already registered under this tag, such as one restored along with the
	   // activity, and points its callback at this block so a confirmation still reaches it.
	   this.alertaDialog = (AlertaDialog) activity.getSupportFragmentManager()
	      .findFragmentByTag( "PGMNomeDesligarBloco.nomeAlerta" );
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
	   
	   // With no PGM yet the type counts as NIVEL, which selects the Desligar texts below.
	   TipoPGM tipoPGM =
	      activity.pgm != null ? activity.pgm.getTipoPGM() :
	         TipoPGM.NIVEL;
	   
	   String nomeDesligar =
	      activity.pgm != null ? activity.pgm.getNomeDesligar() : null;
	   if ( nomeDesligar == null )
	      nomeDesligar = activity.getString( tipoPGM == TipoPGM.DUPLA 
         ? R.string.Fechar : R.string.Desligar );
	         
	   String nomeBotao = activity.getString( tipoPGM == TipoPGM.DUPLA ? 
	      R.string.Nome_do_botao_da_PGM_esquerda :
   	      R.string.Nome_do_botao_Desligar );
     
      boolean alterou = false;
      // Reports true only when the title or the label actually changed. Because the constructor
      // passes "" as nome, the first call reports a change unless the resource text is also empty.
      if ( !nome.equals( nomeBotao ) || !nomeDesligar.equals( ajuda1 ) )
         alterou = true;
      
      nome = nomeBotao;
      ajuda1 = nomeDesligar;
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
	      "Bloco de PGMNomeDesligar clicado, abrindo dialog" +
	      " para digitar novo nome" );
	   
	   TipoPGM tipoPGM = activity.pgm != null ?
	      activity.pgm.getTipoPGM() : TipoPGM.NIVEL;
	   
	   // The dialog is built once and reused. Its message is reset on every click because the PGM
	   // type, and with it the title, can change between clicks.
	   if ( this.alertaDialog == null )
	   {
   	   this.alertaDialog = new AlertaDialog();
   	   this.alertaDialog
   	      .setBotaoOK( R.string.OK )
   	      .setBotaoCancel( R.string.Cancelar )
   	      .setMaxLength( 32 );
	   }
	   this.alertaDialog.setMensagem( activity.getString( tipoPGM == TipoPGM.DUPLA ?
	      R.string.Nome_do_botao_da_PGM_esquerda :
	      R.string.Nome_do_botao_Desligar ) );
      this.alertaDialog
         .setEditTextText( activity.pgm != null ?
            activity.pgm.getNomeDesligar() : null )
         .setCallback( this )
         .show( activity.getSupportFragmentManager(),
	   		      "PGMNomeDesligarBloco.nomeAlerta" );
   }

   @Override
   public void onAlertaClick( boolean confirmado )
   {
      // Cancel, a dialog that was never built and null text all leave the PGM untouched.
      if ( !confirmado || this.alertaDialog == null )
         return;
      String nome = this.alertaDialog.editTextText;
      if ( nome == null )
         return;
      
      ConfigPGMActivity activity =
         (ConfigPGMActivity) weakActivity.get();
      if ( activity == null )
         return;
      
      activity.log.write(
         "Usuario renomeou botao desligar para %s," +
         " iniciando sincronizacao", nome );
      if ( activity.pgm == null )
         activity.pgm = activity.install.pgms.criarNovo();
      // An empty entry is stored as null, so refreshBloco falls back to the default word. For
      // example, clearing the field of a DUPLA PGM shows the Fechar text again.
      activity.pgm.setNomeDesligar(
         nome.equals ("") ? null : nome );
      activity.blocosAdapter.refreshBloco( this );
      Config config = activity.memoryStorage.getConfig();
      // The sync only starts when memoryStorage returns a config; otherwise the new name is only
      // logged and kept in activity.pgm.
      if ( config != null )
         activity.iniciarSincronizacao( config, false );
      else
         activity.log.write(
            "Trocou nome botao desligar, mas ERRO config retornado" +
            " pelo memoryStorage is null!!" );
   }
}
