/*
 * Offers a block that programs the main alarm panel for the cloud, using a server slot and event
 * sequence that the activity found free or has already assigned. refreshBloco derives the enabled
 * state, spinner and help text from activity fields on every call, and shows a dialog once when
 * the activity's estagioModoMae is 2. Choosing Ativar in that dialog goes through onAlertaClick
 * into onClick, which queues the programming functions on commandControl and sets estaProgramando.
 * verificarConclusaoProgramacao then clears that flag. On success it moves the free server and
 * sequence into the cloud fields and starts a synchronization.
 */
package torlelor.viawebmobile.gui.conexoes;

import android.view.View;

import java.util.ArrayList;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.bloco.SpinIconeBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.viaweb.FuncaoByteProg;
import torlelor.viawebmobile.viaweb.FuncaoHexaProg;
import torlelor.viawebmobile.viaweb.FuncaoProg;
import torlelor.viawebmobile.viaweb.FuncaoStringProg;
import torlelor.viawebmobile.viaweb.PerifericoData;

/**
 * Bloco para definir servidor e sequencia liberados para Viaweb Cloud.
 */
class AtivarCloudBloco extends SpinIconeBloco implements AlertaDialog.AlertaCallback {
    
    static final String ID = "AtivarCloudBloco";
    protected String getID() { return ID; };
    
    /**
     * True while peripherals or the programming evaluation are still pending and commands or the
     * commercial-name query are running; recomputed on every refreshBloco.
     */
    private boolean estaConsultando;
    /**
     * Set in onClick from what iniciarExecucao returns and cleared by
     * verificarConclusaoProgramacao; together with estaConsultando it drives the spinner and gates
     * refreshAguarde.
     */
    private boolean estaProgramando;
    /**
     * Kept so that refreshBloco reuses the same dialog instance instead of always creating a new
     * one.
     */
    private AlertaDialog alertaDialog;
    
    AtivarCloudBloco(ConexoesActivity activity) {
        super(activity, 110, activity.getString(R.string.Ativar_Viaweb_Cloud));
        this.icone = R.drawable.ic_bloco_cloud;
        
        this.estaConsultando = false;
        this.estaProgramando = false;
        this.refreshBloco();
        
        // se existe um AlertaDialog do Modo Mae, associar
        AlertaDialog dialog = (AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag("AtivarCloudBloco.modoMaeAtivarAlerta");
        // The tag is the one used in refreshBloco, so a dialog fragment that outlived the previous
        // block object gets this block as its callback again, and a tap on Ativar still reaches
        // onAlertaClick.
        this.alertaDialog = dialog;   
        if (dialog != null)
            dialog.setCallback(this);
    }
    
    /**
     * Verifica se deve habilitar ou desabilitar, modificar texto ajuda1 ou spinGirando.
     * @return se houve modificacao do bloco
     */
    public boolean refreshBloco() {
        ConexoesActivity activity = (ConexoesActivity) this.weakActivity.get();
        if (activity == null) return false;       
        
        boolean permissao = activity.install.getPermissao(TipoPermissao.PROG_STUDIO);
        boolean periferico = (activity.perifericoPrincipal != null);
        boolean temCloud =  (activity.modeloEqtoPrincipal == null ? false : activity.modeloEqtoPrincipal.temCloud());
        // Needs a free sequence plus either a free server or a cloud server already set; a value
        // in sequenciaCloud alone does not satisfy this check.
        boolean servidorSeq = (activity.sequenciaLivre != 0 && (activity.servidorLivre != 0 || activity.servidorCloud != 0));
        // Enabled only when all five conditions hold; any single one missing disables the block.
        boolean ativo = (permissao && periferico && activity.progAvaliada && temCloud && servidorSeq);
        boolean modificado = false;
        
        if (super.enabled != ativo) {
            super.enabled = ativo;
            modificado = true;
        }
        
        // Because && binds tighter than ||, this reads: still waiting on peripherals or
        // evaluation, and either commandControl is busy or about to be, or the commercial-name
        // query is running.
        this.estaConsultando =  (!periferico || !activity.progAvaliada) &&
                (activity.commandControl != null && (activity.commandControl.estaProcessando() || activity.commandControl.vaiProcessar()) ||
                 activity.consultarEqtosComerciais != null && activity.consultarEqtosComerciais.estaProcessando());
        // The spinner turns while this block is programming or the activity is still consulting;
        // modificado records every change so the caller knows to redraw.
        if (super.spinGirando != (this.estaProgramando || this.estaConsultando)) {
            super.spinGirando = (this.estaProgramando || this.estaConsultando);
            modificado = true;
        }      
        
        String ajuda = null;
        // The order yields one message. With nothing loaded and no query running, communication is
        // requested; otherwise the first missing step wins. Permission is tested last, so the
        // owner restriction only shows when everything else is in place. With all conditions met,
        // ajuda stays null and the help line is cleared.
        if (!(periferico && activity.progAvaliada) && !this.estaConsultando)
            ajuda = activity.getString(R.string.Para_ativar_e_necessario_comunicacao_com_o_alarme);
        else if (!periferico)
            ajuda = activity.getString(R.string.Carregando_perifericos);
        else if (!activity.progAvaliada)
            ajuda = activity.getString(R.string.Analisando_programacao_do_alarme);
        else if (!temCloud)
            ajuda = activity.getString(R.string.Firmware_do_alarme_nao_suportado);
        else if (!servidorSeq)
            ajuda = activity.getString(R.string.Nenhum_servidor_ou_sequencia_disponivel);
        else if (!permissao)
            ajuda = activity.getString(R.string.Restrito_aos_proprietarios_do_alarme);
        // Null-safe comparison: ajuda1 is updated only when the text really changed, including a
        // change from a message to null.
        if (super.ajuda1 == null && ajuda != null || super.ajuda1 != null && !super.ajuda1.equals(ajuda)) {
            super.ajuda1 = ajuda;
            modificado = true;
        }
        
        // testar se foi redirecionado por Modo Mae
        if (activity.estagioModoMae != null && activity.estagioModoMae == 2 && periferico && activity.progAvaliada) {
            activity.estagioModoMae = 0; // apenas uma vez
            // estagioModoMae is checked against null first because comparing it with 2 unboxes it.
            // The stage is acted on only after peripherals and programming are known, and ativo
            // then picks the confirmation dialog or a plain notice.
            if (ativo) {
                // Reuses the dialog reattached in the constructor or shown earlier; otherwise
                // creates one.
                if (this.alertaDialog == null)
                    this.alertaDialog = new AlertaDialog();
                this.alertaDialog.setMensagem(R.string.Viaweb_Mobile_nao_consegue_acessar_seu_alarme_pela_internet_Deseja_Cloud)
                    .setBotaoOK(R.string.Ativar)
                    .setBotaoCancel(R.string.Cancelar)
                    .setCallback(this)
                    .show(activity.getSupportFragmentManager(), "AtivarCloudBloco.modoMaeAtivarAlerta");
            } else {
                // This notice has no callback, so dismissing it starts no programming.
                new AlertaDialog().setMensagem(R.string.Infelizmente_Viaweb_Mobile_nao_consegue_acessar_seu_alarme_pela_internet)
                        .show(activity.getSupportFragmentManager(), "AtivarCloudBloco.modoMaeFalseAlerta");
            }
        }
        
        return modificado;
    }
    
    // retorno de AlertaDialog atual
    public void onAlertaClick(boolean botaoOK) {
        ConexoesActivity activity = (ConexoesActivity) this.weakActivity.get();
        // Cancel, or an activity that is gone, does nothing; only OK starts programming.
        if (activity == null || !botaoOK)
            return;
        
        activity.log.write("A pedido do usuario, vamos programar para entrar no Cloud");
        // onClick ignores its View, so passing null runs the same programming path as a real tap.
        this.onClick(null); // simular click para iniciar o processamento do programar CLOUD
    }
    
    // iniciar gravacao das funcoes de programacao do Cloud
    public void onClick(View view) {
        
        ConexoesActivity activity = (ConexoesActivity) this.weakActivity.get();
        // Every object that onClick dereferences must exist; otherwise the tap is ignored.
        if (activity == null || activity.commandControl == null || activity.perifericoPrincipal == null || activity.modeloEqtoPrincipal == null)
            return;      
        
        // Slots already assigned to the cloud take precedence over free ones, so running it again
        // reprograms the same server and sequence.
        int servidor = (activity.servidorCloud != 0 ? activity.servidorCloud : activity.servidorLivre);
        int sequencia = (activity.sequenciaCloud != 0 ? activity.sequenciaCloud : activity.sequenciaLivre);
        
        if (servidor != 0 && sequencia != 0) {
            activity.log.write("Bloco de AtivarCloud clicado, iniciando programacao para o Cloud no servidor %d, sequencia %d", servidor, sequencia);
            ArrayList<FuncaoProg> funcoes = new ArrayList<FuncaoProg>();
            
            // Example: server 2 on a model with both Ethernet and GPRS gives "52" + "02" + "00" =
            // "520200"; with only GPRS it gives "0200", and with neither it gives "00". The second
            // if is independent, so both parts can be appended.
            StringBuilder mascara = new StringBuilder("");
            if (activity.modeloEqtoPrincipal.temEthernet()) {
                mascara.append("5");
                mascara.append(servidor);
            } if (activity.modeloEqtoPrincipal.temGPRS()) {
                mascara.append("0");
                mascara.append(servidor);
            }
            mascara.append("00");
            
            funcoes.add(new FuncaoHexaProg(sequencia,           mascara.toString(),     Integer.valueOf(32),    Boolean.FALSE));    // mascara sequencia
            // The server-indexed functions start at 23, 26 and 29 for server 1; server 2 shifts
            // them to 24, 27 and 30.
            funcoes.add(new FuncaoHexaProg((23 - 1) + servidor, "0001",                 Integer.valueOf(4),     null));             // ligar servidor
            funcoes.add(new FuncaoHexaProg((26 - 1) + servidor, "1733",                 Integer.valueOf(5),     Boolean.TRUE));
            funcoes.add(new FuncaoStringProg((29 - 1) + servidor, "alarmcloud.example", Integer.valueOf(30)));                      // endereco
            
            // ativar todos os eventos da sequencia
            funcoes.add(new FuncaoByteProg((4 - 1) + sequencia, Byte.valueOf((byte) 0xFF), null));
            
            // Each sequence owns two bytes. Sequence 3 gives byte function 6 above, enderecoByte 4
            // and functions 11 and 12 below; sequence 1 gives 4, 7 and 8.
            int enderecoByte = 2 * (sequencia - 1);
            funcoes.add(new FuncaoByteProg((6 + 1) + enderecoByte, Byte.valueOf((byte) 0xFF), null));
            funcoes.add(new FuncaoByteProg((6 + 2) + enderecoByte, Byte.valueOf((byte) 0xFF), null));
            
            
            // The functions are queued for the main peripheral's address before iniciarExecucao
            // runs them with the activity as both arguments, and the spinner follows whatever that
            // call returns.
            activity.commandControl.programarPeriferico(activity.perifericoPrincipal.endereco, funcoes);            
            this.estaProgramando = activity.commandControl.iniciarExecucao(activity, activity);
            activity.blocosAdapter.refreshBloco(this);
            
        } else
            activity.log.write("Bloco de AtivarCloud clicado mas ERRO, servidor ou sequencia indisponivel");
    }
    
    /**
     * Texto de progresso, apenas durante consulta ou programacao deste bloco.
     */
    public void refreshAguarde(String msg) {
        if (!this.estaConsultando && !this.estaProgramando)
            return; // para nao atrapalhar o ComandoExecutar dos outros blocos
        super.refreshAguarde(msg);        
    }
    
    /**
     * Conclusao da programacao do Cloud.
     * @param isSucesso se true, assume Cloud programado e inicia sincronizacao
     */
    void verificarConclusaoProgramacao(boolean isSucesso) {
        // Only a completion that follows programming started here is handled, and the flag is
        // cleared even on failure so the spinner stops.
        if (!this.estaProgramando)
            return;
        this.estaProgramando = false;
        if (!isSucesso)
            return;
        
        ConexoesActivity activity = (ConexoesActivity) this.weakActivity.get();       
        // Config is read only when the activity still exists; without either one, no slot is
        // changed and no synchronization starts.
        Config config = (activity != null ? activity.memoryStorage.getConfig() : null); 
        if (activity == null || config == null)
            return;
        
        activity.log.write("Cloud programado ok, vamos sincronizar com a nuvem para ver se entrou online");
        
        // assumir servidor e sequencia livres como do Cloud
        if (activity.servidorCloud == 0) {
            // Free slots are promoted only when no cloud slot was set, which matches the
            // precedence in onClick. The free field is zeroed, so refreshBloco's servidorSeq check
            // no longer counts it.
            activity.servidorCloud = activity.servidorLivre;
            activity.servidorLivre = 0;
        }
        if (activity.sequenciaCloud == 0) {
            activity.sequenciaCloud = activity.sequenciaLivre;
            activity.sequenciaLivre = 0;
        }

        activity.iniciarSincronizacao(config, true);
    }
    
}
