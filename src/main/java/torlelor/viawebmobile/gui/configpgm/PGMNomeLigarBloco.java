/*
 * Shows and edits the name of the on button of the PGM held in ConfigPGMActivity.pgm. It is titled
 * as the right button for a DUPLA PGM and as the Ativar button for a PULSO PGM. refreshBloco
 * derives the title (nome) and the shown label (ajuda1) from the PGM type and the stored on name,
 * with a type-specific default when no name is stored. onClick opens a text AlertaDialog prefilled
 * with the stored name. onAlertaClick stores the confirmed text, creating a PGM if needed,
 * refreshes this block and starts a sync. Every entry point returns early once the weakly held
 * activity is gone.
 */
package torlelor.viawebmobile.gui.configpgm;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.PGMData.TipoPGM;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class PGMNomeLigarBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback
{
	static final String ID = "PGMNomeLigarBloco";
	
	private AlertaDialog alertaDialog;
	
	PGMNomeLigarBloco( ConfigPGMActivity activity )
	{
	   super( activity, 60, "" );
	   refreshBloco();
	   
	   // Reattaches this block as callback of a dialog already registered under the same tag, so a
	   // confirmation from a restored dialog is still handled here.
	   this.alertaDialog = (AlertaDialog) activity.getSupportFragmentManager()
	      .findFragmentByTag( "PGMNomeLigarBloco.nomeAlerta" );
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
	   
	   TipoPGM tipoPGM = activity.pgm != null ?
	      activity.pgm.getTipoPGM() : TipoPGM.NIVEL;
	   
	   String nomeLigar =
	      activity.pgm != null ? activity.pgm.getNomeLigar() : null;
	   // The default name follows the type: DUPLA gives Abrir, PULSO gives Ativar, and anything
	   // else gives Ligar. With no PGM at all the type is NIVEL, so the label reads Ligar.
	   if ( nomeLigar == null )
	      nomeLigar = activity.getString( tipoPGM == TipoPGM.DUPLA ? 
	         R.string.Abrir : tipoPGM == TipoPGM.PULSO ?
	            R.string.Ativar : R.string.Ligar );
   
      String nomeBotao = activity.getString( tipoPGM == TipoPGM.DUPLA ? 
         R.string.Nome_do_botao_da_PGM_direita :
         tipoPGM == TipoPGM.PULSO ? 
            R.string.Nome_do_botao_Ativar :
            R.string.Nome_do_botao_Ligar );
      
      boolean alterou = false;
      // Returns true only when the title or the label differs from what was shown before, and
      // stores both either way.
      if ( !nome.equals( nomeBotao ) || !nomeLigar.equals( ajuda1 ) )
         alterou = true;
      
      nome = nomeBotao;
      ajuda1 = nomeLigar;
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
	      "Bloco de PGMNomeLigar clicado, abrindo dialog" +
	      " para digitar novo nome" );
	   
	   TipoPGM tipoPGM = activity.pgm != null ? 
	      activity.pgm.getTipoPGM() : TipoPGM.NIVEL;
   
	   // The dialog is created lazily once, with a 32-character limit. Only the message and the
	   // prefilled text change between clicks.
	   if ( this.alertaDialog == null )
	   {
   	   this.alertaDialog = new AlertaDialog();
   	   this.alertaDialog
   	      .setBotaoOK( R.string.OK )
   	      .setBotaoCancel( R.string.Cancelar )
   	      .setMaxLength( 32 );
	   }
	   // The message uses the same three-way choice as the block title, so dialog and block always
	   // agree.
	   this.alertaDialog.setMensagem( activity.getString( tipoPGM == TipoPGM.DUPLA ?
         R.string.Nome_do_botao_da_PGM_direita :
         tipoPGM == TipoPGM.PULSO ?
            R.string.Nome_do_botao_Ativar :
            R.string.Nome_do_botao_Ligar ) );
	      
      this.alertaDialog
         .setEditTextText( activity.pgm != null ? activity.pgm.getNomeLigar() : null )
         .setCallback( this )
         .show( activity.getSupportFragmentManager(), "PGMNomeLigarBloco.nomeAlerta" );
   }

   @Override
   public void onAlertaClick( boolean confirmado )
   {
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
         "Usuario renomeou botao ligar para %s" +
         ", iniciando sincronizacao", nome );
      // The first confirmed rename creates the PGM, so there is always an object to write into.
      if ( activity.pgm == null )
         activity.pgm = activity.install.pgms.criarNovo();
      // Empty text is stored as null so the default returns. For example, clearing the name of a
      // PULSO PGM makes refreshBloco show the Ativar text.
      activity.pgm.setNomeLigar(
         nome.equals ("") ? null : nome );
      activity.blocosAdapter.refreshBloco( this );
      Config config = activity.memoryStorage.getConfig();
      // The sync runs only when memoryStorage has a config; otherwise the rename is logged and
      // stays only in activity.pgm.
      if ( config != null )
         activity.iniciarSincronizacao( config, false );
      else
         activity.log.write(
            "Trocou nome botao ligar, mas ERRO config retornado" +
            " pelo memoryStorage is null!!" );
   }
}
