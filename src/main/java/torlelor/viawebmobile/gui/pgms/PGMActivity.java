/*
 * Shows the screen for a single PGM, picked by the id passed in the launching Intent. The id is
 * read before the base activity is created. Each new Config then re-resolves the PGM by that id,
 * and the screen closes if the PGM is gone. refreshBlocos rebuilds up to two blocks, camera first
 * and then PGM control, between the adapter's start and finish revision calls, and then restarts
 * commandControl. The refresh menu item clears the cached output status, so the PGM block will ask
 * for it again.
 */
package torlelor.viawebmobile.gui.pgms;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.PGMData;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.viaweb.SaidaStatus;

/**
 * Tela de uma PGM: exibe a camera associada (se houver) e o controle da PGM
 */
public class PGMActivity extends BaseInstallActivity
{
   //  \_ Constantes do bundle de navegacao __________________________________________
   public static final String PROP_PGM = "PGMActivity.PGM";
   //  \______________________________________________________________________________

   private PGMData pgm;
   /**
    * Id of the PGM shown here; 0 when the Intent carries no PROP_PGM extra.
    */
   private int idPGM;

   @Override
   protected int getLayoutId()
   {
      return R.layout.pgm_activity;
   }

   @Override
   protected int getMenuId()
   {
      return R.menu.menu_refresh;
   }

   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      // Recupera o PGM informado
      Intent it = super.getIntent();
      // Read before super.onCreate, so idPGM is already set during any base-class work done inside
      // that call.
      idPGM = it.getIntExtra( PGMActivity.PROP_PGM, 0 );


      super.onCreate( savedInstanceState );
      // Set by the base class; once it is true, nothing else here should run.
      if ( cancelarActivity ) {
         return;
      }

      log.write( "Tela de PGM-%d %s carregada!", idPGM, userInstall );
   }

   @Override
   protected boolean
   verificarAlarmeConfig( Config novoConfig )
   {
      boolean ok = super.verificarAlarmeConfig( novoConfig );

      // If the base check failed or there is no config, the base result is passed through
      // unchanged, so a null config with ok true returns true without touching pgm.
      if ( ! (ok && novoConfig != null) ) {
         return ok;
      }

      if ( this.pgm != null ) {
         // Takes the id from the object already loaded, then looks up a fresh PGMData in the new
         // config, so the block works on the current instance.
         this.idPGM = this.pgm.idPGM;
      }
      this.pgm = this.install.pgms.getID( this.idPGM );
      if ( this.pgm == null ) {
         log.write( "ERRO: tela aberta, mas PGM nao existe no config! Fechando tudo" );
         // Finishing alone is not enough: cancelarActivity also makes onCreate stop and blocks
         // further work on this screen.
         super.finish();
         this.cancelarActivity = true;
         return false;
      }

      // Coloca o titulo da pagina baseado no nome do PGM (se houver)
      String nomePGM = this.pgm.getNome();
      if ( nomePGM != null ) {
         super.setTitle( nomePGM );
      } else {
         super.setTitle( R.string.Automacao );
      }

      return true;
   }

   @Override
   public void
   refreshBlocos( Config novoConfig )
   {
      log.write( "Iniciando revisao dos %d blocos da tela", this.blocosAdapter.getItemCount() );

      // Inicia a revisao dos blocos
      this.blocosAdapter.iniciarRevisaoBlocos();

      // Processa cada bloco
      refreshCameraBloco();
      // The camera block goes first and the PGM block second. Both must sit between
      // iniciarRevisaoBlocos and finalizarRevisaoBlocos so the adapter can count new, modified and
      // removed blocks.
      refreshPGMBloco();

      // Finaliza revisao
      int[] novos_removidos = this.blocosAdapter.finalizarRevisaoBlocos();
      log.write(
               "%d blocos revisados (%d novos, %d modificados, %d removidos): iniciando CommandControl",
               novos_removidos[0], novos_removidos[1], novos_removidos[2], novos_removidos[3] );

      // Atualiza o objeto CommandControl
      if ( this.commandControl != null ) {
         // The value from iniciarExecucao becomes the extra-refresh flag.
         super.setExtraRefresh( this.commandControl.iniciarExecucao( this, this ) );

         // Cria lista de status de saidas da instalacao
         if ( this.install.saidasStatus == null ) {
            // Created empty only when absent. After the refresh menu sets it to null, the PGM
            // block's refresh sees no status and asks for it before this recreates the list.
            this.install.saidasStatus = new SparseArray<SaidaStatus>();
         }
      }
   }

   private void
   refreshCameraBloco()
   {
      PGMCameraBloco bloco = (PGMCameraBloco)this.blocosAdapter
               .procurarBloco( PGMCameraBloco.ID );
      // Only one camera block can exist, found by the fixed ID. A new one is added only when the
      // PGM is known.
      if ( bloco != null ) {
         this.blocosAdapter.refreshBloco( bloco );
      } else if ( this.pgm != null ) {
         bloco = new PGMCameraBloco( this, this.pgm );
         this.blocosAdapter.adicionarBloco( bloco );
      }
   }

   private void
   refreshPGMBloco()
   {
      if ( this.pgm == null ) {
         return;
      }

      PGMBloco bloco = (PGMBloco)this.blocosAdapter
               .procurarBloco( PGMBloco.getID( this.pgm ) );
      if ( bloco != null ) {
         this.blocosAdapter.refreshBloco( bloco );
      } else if ( this.commandControl != null ) {
         // forcarControle true makes the block show the control even when a camera is set, and
         // blocks editing or deleting it here. The block is only created once commandControl
         // exists.
         bloco = new PGMBloco( this, this.pgm, true );
         this.blocosAdapter.adicionarBloco( bloco );
      }
   }

   @Override
   public void
   onWifiConnectionChanged( boolean connected )
   {
      super.onWifiConnectionChanged( connected );

      // Atualiza o bloco de camera
      this.refreshCameraBloco();
   }

   @Override
   public void
   onCommandControlAguarde( String id, String msg, int numAlvos )
   {
      super.onCommandControlAguarde( id, msg, numAlvos );

      if ( this.pgm == null ) {
         return;
      }

      if ( numAlvos > 1 ) {
         // For example, msg "X" with numAlvos 3 becomes "X 3"; with 1 target it stays "X".
         msg += " " + numAlvos;
      }

      // Atualiza o Aguarde no bloco de referencia correspondente
      PGMBloco bloco = (PGMBloco)this.blocosAdapter
               .procurarBloco( PGMBloco.getID( this.pgm ) );
      if ( bloco != null ) {
         bloco.refreshAguarde( msg );
      }
   }

   @Override
   public boolean
   onOptionsItemSelected( MenuItem item )
   {
      int id = item.getItemId();
      if ( id == R.id.item_refresh ) {
         Config curConfig = super.memoryStorage.getConfig();
         if ( curConfig != null ) {
            // Dropping the cached status makes the PGM block see no status and request it again
            // during refreshBlocos.
            this.install.saidasStatus = null;
            this.refreshBlocos( curConfig );
            super.iniciarSincronizacao( curConfig, true );
         }
         return true;
      }

      return super.onOptionsItemSelected( item );
   }

}
