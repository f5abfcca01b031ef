/*
 * A list block for one PGM. It shows the PGM's name, an optional camera hint, the control type,
 * and the on/off state read from the installation's saidasStatus. It also queues activate or
 * deactivate commands on the activity's commandControl. Every method first gets the activity from
 * the weak reference and quits if it is gone. refreshBloco recomputes every visible field, reports
 * whether any changed, and through solicitarStatus asks for output status at most once until
 * status arrives. With forcarControle set, the camera is ignored, a click never opens a screen,
 * and edit and delete are refused.
 */
package torlelor.viawebmobile.gui.pgms;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.CFTVData;
import torlelor.viawebmobile.config.PGMData;
import torlelor.viawebmobile.config.PGMData.TipoControle;
import torlelor.viawebmobile.config.TipoConexaoIP;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.ControlePGMBloco;
import torlelor.viawebmobile.gui.configpgm.ConfigPGMActivity;
import torlelor.viawebmobile.viaweb.SaidaStatus;

public class PGMBloco extends ControlePGMBloco implements ControlePGMBloco.PGMButtonCallback
{
   private PGMData pgm;
   /**
    * When true, the camera link is ignored, clicks do not open PGMActivity, and canEdit and
    * canDelete return false.
    */
   private boolean forcarControle;
   /**
    * Stops repeated status requests. It is set when a request is issued and cleared once status
    * exists, the connection drops, or the status list is gone while nothing is processing.
    */
   private boolean jaSolicitouExecucao;

   public PGMBloco( BaseInstallActivity weakActivity, PGMData pgm, boolean forcarControle )
   {
      super( weakActivity, 90, "" );

      this.iconeDefault = R.drawable.ic_bloco_motor;
      this.icone = R.drawable.ic_bloco_motor;
      this.pgm = pgm;
      this.aguarde = null;
      this.forcarControle = forcarControle;
      this.jaSolicitouExecucao = false;
      // If there is no activity or commandControl yet, this refresh returns early and leaves the
      // name and state unset until a later refresh.
      this.refreshBloco();
   }

   @Override
   protected String
   getID()
   {
      return PGMBloco.getID( this.pgm );
   }

   public static String
   getID( PGMData pgm )
   {
      // For example, idPGM 7 gives "PGMBloco7". PGMActivity uses this key to find the block again.
      return "PGMBloco" + pgm.idPGM;
   }

   @Override
   public boolean
   refreshBloco()
   {
      // [obrigacao] verificar se weakActivity eh null
      BaseInstallActivity weakActivity = (BaseInstallActivity)this.weakActivity.get();
      if ( weakActivity == null || weakActivity.commandControl == null ) {
         return false;
      }

      boolean changed;
      boolean b;

      // Nome do bloco
      String nome;
      b = false;
      nome = this.pgm.getNome();
      // Fallback name: missing pgm numbers default to 1. For example, pgm null and pgm2 3 format
      // PGM_X_X with 1 and 3.
      if ( nome == null ) {
         Integer pgm, pgm2;
         pgm = this.pgm.getPgm();
         pgm2 = this.pgm.getPgm2();
         if ( pgm2 != null ) {
            nome = weakActivity.getString( R.string.PGM_X_X,
                     pgm != null ? pgm : 1, pgm2 );
         } else {
            nome = weakActivity.getString( R.string.PGM_X,
                     pgm != null ? pgm : 1 );
         }
      }
      if ( ! nome.equals( this.nome ) ) {
         this.nome = nome;
         b = true;
      }
      changed = b;

      // Comentario do bloco
      CFTVData cftv;
      b = false;
      cftv = (forcarControle) ? (null) : (this.pgm.getCftv());
      // ajuda2 is rewritten only when a camera appears or disappears, so its text is set once per
      // transition.
      if ( (cftv != null && this.ajuda2 == null) || (cftv == null && this.ajuda2 != null) ) {
         this.ajuda2 = ((cftv != null) ?
                  (weakActivity.getString( R.string.Ver_camera )) :
                  (null));
         b = true;
      }
      changed = changed || b;

      // Tipo de controle desta PGM
      TipoControle controlePGM;
      // With a camera the control is null, so the block acts as a link and onPGMButtonClick
      // ignores presses. Without a camera, the configured control is used, defaulting to SLIDE.
      controlePGM = (cftv != null) ? (null) : (this.pgm.getControle());
      if ( cftv == null && controlePGM == null ) {
         controlePGM = TipoControle.SLIDE;
      }
      if ( this.controlePGM != controlePGM ) {
         this.controlePGM = controlePGM;
         changed = true;
      }

      // Atualiza icones
      b = super.refreshIcone( pgm.getIcone(), weakActivity.install );
      changed = changed || b;

      // Status da PGM
      Integer pgmNumber1, pgmNumber2, saidaMotorNumber;
      SaidaStatus saidaMotor, saidaStatus2;
      boolean saidaMotorAtivada, saidaStatusAtivada;
      int pgmAtivada;
      pgmNumber1 = this.pgm.getPgm();
      if ( pgmNumber1 == null ) {
         pgmNumber1 = 1;
      }
      pgmNumber2 = this.pgm.getPgm2();
      saidaMotorNumber = weakActivity.install.getQtdeSirenes();
      if ( weakActivity.install.saidasStatus != null && saidaMotorNumber != null ) {
         // Status keys are offset by the siren count: getQtdeSirenes 2 and pgm 1 read key 3.
         saidaMotor = weakActivity.install.saidasStatus.get( saidaMotorNumber + pgmNumber1 );
      } else {
         saidaMotor = null;
      }
      if ( weakActivity.install.saidasStatus != null && saidaMotorNumber != null && pgmNumber2 != null ) {
         saidaStatus2 = weakActivity.install.saidasStatus.get( saidaMotorNumber + pgmNumber2 );
      } else {
         saidaStatus2 = null;
      }
      saidaMotorAtivada = (saidaMotor != null && saidaMotor.ativada);
      saidaStatusAtivada = (saidaStatus2 != null && saidaStatus2.ativada);
      b = false;

      // Verifica se acabou o aguarde
      if ( this.spinGirando && ! weakActivity.commandControl.estaProcessando() ) {
         this.spinGirando = false;
         this.aguarde = null;
         this.verificarTemporizacaoPulso( weakActivity, this.pgm, weakActivity.install );
         b = true;
      }

      // Verifica se houve troca de estado (1: primeira saida ativada, 2: segunda saida ativada, 0: nenhuma)
      pgmAtivada = (saidaMotorAtivada) ? (1) : ((saidaStatusAtivada) ? (2) : (0));
      if ( pgmAtivada != this.pgmAtivada ) {
         this.pgmAtivada = pgmAtivada;
         this.verificarTemporizacaoPulso( weakActivity, this.pgm, weakActivity.install );
         b = true;
      }
      changed = changed || b;

      // Solicita alteracao de status
      if ( this.solicitarStatus( weakActivity, saidaMotor != null && (pgmNumber2 == null || saidaStatus2 != null) ) && ! this.spinGirando ) {
         this.spinGirando = true;
         changed = true;
      }

      if ( super.refreshNomesBotoesPGM( weakActivity, this.pgm, cftv != null ) ){
         changed = true;
      }

      return changed;
   }

   private boolean
   solicitarStatus( BaseInstallActivity weakActivity, boolean jaTemStatus )
   {
      if ( weakActivity.commandControl == null ) {
         return false;
      }

      // Apenas solicita se estiver online
      TipoConexaoIP tipoConexao = weakActivity.install.getTipoConexao( weakActivity.reachability, weakActivity.log );
      // Any connection type other than SEM_CONEXAO and FALTA_CONFIGURAR counts as online.
      boolean online = (tipoConexao != TipoConexaoIP.SEM_CONEXAO && tipoConexao != TipoConexaoIP.FALTA_CONFIGURAR);
      boolean processando = weakActivity.commandControl.estaProcessando();
      boolean temStatus = (weakActivity.install.saidasStatus != null);

      // Libera nova solicitacao quando ja ha status, esta offline ou a lista de status foi descartada
      if ( jaTemStatus || !online || (! temStatus && ! processando) ) {
         this.jaSolicitouExecucao = false;
      }

      // Nothing is requested when status is known, when offline, or when a request is already
      // pending.
      if ( jaTemStatus || !online || this.jaSolicitouExecucao ) {
         return false;
      }

      // Solicita o status
      Integer pgmNumber1 = this.pgm.getPgm();
      if ( pgmNumber1 == null ) {
         pgmNumber1 = 1;
      }
      Integer pgmNumber2 = this.pgm.getPgm2();
      if ( pgmNumber2 == null ) {
         pgmNumber2 = pgmNumber1;
      }

      // Solicita o status do intervalo de PGMs em ordem crescente
      this.jaSolicitouExecucao = true;
      // The flag is set before the call whatever it returns. The range is always passed in
      // ascending order: pgm 4 with pgm2 2 asks for 2 to 4, and with no pgm2 it asks for n to n.
      return (pgmNumber2 >= pgmNumber1)
               ? weakActivity.commandControl.obterStatusPGMs( pgmNumber1, pgmNumber2 )
               : weakActivity.commandControl.obterStatusPGMs( pgmNumber2, pgmNumber1 );
   }

   //  \_________________________________________________________________________________________________
   @Override
   public void
   onClick( View v )
   {
      // Se a PGM tem camera associada abre a tela da PGM
      boolean abrirCFTV = (this.forcarControle) ? (false) : (this.pgm.getCftv() != null);

      // Recupera e verifica se weakActivity eh null
      BaseInstallActivity weakActivity = (BaseInstallActivity)this.weakActivity.get();
      // Only opens PGMActivity when a camera is set and forcarControle is off. Otherwise a click
      // does nothing here.
      if ( weakActivity != null && abrirCFTV ) {
         weakActivity.log.write( "Bloco de PGM-%d clicado, abrindo tela de PGM", this.pgm.idPGM );
         Intent it = new Intent( weakActivity.getApplicationContext(), PGMActivity.class );
         it.putExtra( "BaseInstallActivity.Instalacao", weakActivity.install.user );
         it.putExtra( PGMActivity.PROP_PGM, this.pgm.idPGM );
         weakActivity.startActivity( it );
      }
   }

   @Override
   public void
   onPGMButtonClick( boolean down )
   {
      BaseInstallActivity weakActivity = (BaseInstallActivity)this.weakActivity.get();
      if ( weakActivity == null
               || weakActivity.commandControl == null
               || this.controlePGM == null ) {
         return;
      }

      // The result selects the switch below: 1 turns on the first output, 2 the second, and any
      // other value turns both off.
      int ligado = super.processarAtivacaoPGM( down, this.pgm );
      Integer pgmNumber1 = this.pgm.getPgm();
      Integer pgmNumber2 = this.pgm.getPgm2();
      weakActivity.log.write( "Bloco de PGM-%d acionado, botao %s",
               this.pgm.idPGM,
               ligado == 0 ? "cancelar" : ligado == 1 ? "ligar" : "desligar" );

      // 1: liga a primeira PGM, 2: liga a segunda PGM, qualquer outro: desliga ambas
      switch ( ligado ) {
      case 1:
         // Desliga a segunda PGM e liga a primeira
         Integer tempoLigado;
         tempoLigado = this.pgm.getTempoPGM();
         if ( pgmNumber2 != null ) {
            // The opposite output is turned off before the other is turned on, so both are never
            // queued as on together. A missing duration becomes 0.
            weakActivity.commandControl.desativarPGM( pgmNumber2 );
         }
         weakActivity.commandControl.ativarPGM(
                  (pgmNumber1 != null) ? (pgmNumber1) : (1),
                  (tempoLigado != null) ? (tempoLigado) : (0) );
         break;

      case 2:
         // Desliga a primeira PGM e liga a segunda
         Integer tempoLigadoAlt = this.pgm.getTempoPGM2();
         weakActivity.commandControl.desativarPGM(
                  (pgmNumber1 != null) ? (pgmNumber1) : (1) );
         // If pgm2 is absent here, output 2 is used as the default.
         weakActivity.commandControl.ativarPGM(
                  (pgmNumber2 != null) ? (pgmNumber2) : (2),
                  (tempoLigadoAlt != null) ? (tempoLigadoAlt) : (0) );
         break;

      default:
         // Desliga ambas
         weakActivity.commandControl.desativarPGM(
                  (pgmNumber1 != null) ? (pgmNumber1) : (1) );
         if ( pgmNumber2 != null ) {
            weakActivity.commandControl.desativarPGM( pgmNumber2 );
         }
         break;
      }

      // Inicia a execucao dos comandos
      weakActivity.commandControl.iniciarExecucao( weakActivity, weakActivity );
   }

   //  \_________________________________________________________________________________________________
   @Override
   public boolean
   canEdit()
   {
      BaseInstallActivity weakActivity = (BaseInstallActivity)this.weakActivity.get();
      // Refused in forced-control mode and when the user lacks CONFIG_APP permission.
      return ! this.forcarControle && weakActivity != null
               && weakActivity.install != null
               && weakActivity.install.getPermissao( TipoPermissao.CONFIG_APP );
   }

   @Override
   public void
   onEdit()
   {
      // Pula se o usuario nao tem acesso
      BaseInstallActivity weakActivity = (BaseInstallActivity)this.weakActivity.get();
      // Permission is checked again, since this can be reached without going through canEdit.
      if ( weakActivity == null
               || ! weakActivity.install.getPermissao( TipoPermissao.CONFIG_APP ) ) {
         return;
      }

      // Abre a pagina de edicao de PGM informada
      weakActivity.log.write( "Bloco de PGM-%d clicado para editar, abrindo tela de Editar PGM", this.pgm.idPGM );
      Intent it = new Intent( weakActivity.getApplicationContext(), ConfigPGMActivity.class );
      it.putExtra( "BaseInstallActivity.Instalacao", weakActivity.install.user );
      it.putExtra( "ConfigPGMActivity.PGM", this.pgm.idPGM );
      weakActivity.startActivity( it );
   }

   @Override
   public boolean
   canDelete()
   {
      // Libera para exclusao apenas se a tela possuir permissao
      BaseInstallActivity weakActivity = (BaseInstallActivity)this.weakActivity.get();
      return ! this.forcarControle && weakActivity != null
               && weakActivity.install != null
               && weakActivity.install.getPermissao( TipoPermissao.CONFIG_APP );
   }

   @Override
   public boolean
   onDelete()
   {
      // Remove a PGM da lista em memoria
      BaseInstallActivity weakActivity = (BaseInstallActivity)this.weakActivity.get();
      if ( weakActivity == null
               || ! weakActivity.install.getPermissao( TipoPermissao.CONFIG_APP ) ) {
         return false;
      }

      weakActivity.log.write( "Bloco de PGM-%d clicado para excluir, excluindo e salvando", this.pgm.idPGM );
      // Only the in-memory PGM list is changed. Returning true reports that the removal happened.
      weakActivity.install.pgms.remove( this.pgm );
      return true;
   }

}
