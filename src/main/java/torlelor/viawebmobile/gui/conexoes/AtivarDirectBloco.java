/*
 * Offers a block that gets a Direct key for the panel in one of two ways. Without programming
 * permission, or when the panel is found on the local network but the install is offline or has no
 * main peripheral, onClick hands over to the superclass's iniciarGetChave, and success comes back
 * through onChaveAdminSuccess. Otherwise onClick generates a random key, programs it into function
 * 570 through commandControl, and verificarConclusaoProgramacao stores it in the install and then
 * synchronizes or saves. refreshBloco re-reads the discovered equipment on each call.
 */
package torlelor.viawebmobile.gui.conexoes;

import android.view.View;

import java.util.ArrayList;
import java.util.Map;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.direct.AuthNumData;
import torlelor.viawebmobile.direct.EquipamentoData;
import torlelor.viawebmobile.gui.addalarme.BaseChaveDirectBloco;
import torlelor.viawebmobile.util.ByteUtil;
import torlelor.viawebmobile.util.CommonCrypto;
import torlelor.viawebmobile.viaweb.FuncaoHexaProg;
import torlelor.viawebmobile.viaweb.FuncaoProg;

/**
 * Bloco para ativar o Viaweb Direct no alarme.
 */
class AtivarDirectBloco extends BaseChaveDirectBloco {
    
    static final String ID = "AtivarDirectBloco";
    protected String getID() { return ID; };
    
    /**
     * Hex key generated in onClick and kept until verificarConclusaoProgramacao writes it to the
     * install.
     */
    private String novaChave;    
    private boolean estaConsultando;
    /**
     * Set before the commands start and cleared by verificarConclusaoProgramacao; together with
     * estaConsultando it gates refreshAguarde.
     */
    private boolean estaProgramando;
    
    
    AtivarDirectBloco(ConexoesActivity activity) {
        // The install's user goes to the superclass, and the same value is the key used to look
        // this panel up among the discovered equipment.
        super(activity, 10, activity.getString(R.string.Ativar_Viaweb_Direct), activity.install.user);
        
        this.icone = R.drawable.ic_bloco_direct;
        this.estaConsultando = false;
        this.estaProgramando = false;
        this.refreshBloco();        
    }
    
    /**
     * Verifica se deve habilitar ou desabilitar, modificar texto ajuda1 ou spinGirando.
     * @return se houve modificacao do bloco
     */
    public boolean refreshBloco() {
        ConexoesActivity activity = (ConexoesActivity) this.weakActivity.get();
        if (activity == null) return false;
        
        Map<String, EquipamentoData> equipamentos = activity.listarEquipamentosDescobertos();
        // super.equipamento is refreshed here, so the superclass sees the panel currently
        // discovered under the install's user, or null.
        super.equipamento = (equipamentos != null ? equipamentos.get(activity.install.user) : null);
        boolean descoberto =  (super.equipamento != null);        
        boolean permissao = activity.install.getPermissao(TipoPermissao.PROG_STUDIO);
        boolean periferico = (activity.perifericoPrincipal != null);        
        
        // Same precedence as in the cloud block: waiting on peripherals or evaluation, and
        // commands or the name query in progress.
        this.estaConsultando =  (!periferico || !activity.progAvaliada) &&
                (activity.commandControl != null && (activity.commandControl.estaProcessando() || activity.commandControl.vaiProcessar()) ||
                 activity.consultarEqtosComerciais != null && activity.consultarEqtosComerciais.estaProcessando());
        // The superclass's processando flag also turns the spinner, not only this block's own
        // states.
        boolean aguarde = (super.processando || this.estaConsultando || this.estaProgramando);
        boolean modificado = false;
        
        if (super.spinGirando != aguarde) {
            super.spinGirando = aguarde;
            modificado = true;
        }
        
        // habilitar: com permissao ou apenas descoberto localmente (ainda 
        // nao liberado ou nao permissao) e que nao esteja consultando
        boolean ativo = (activity.progAvaliada && (permissao || descoberto) || (descoberto && !this.estaConsultando));
        // Reads as (evaluated and (permission or discovered)) or (discovered and not consulting).
        // For example, discovered, unevaluated and idle gives true, while undiscovered and
        // unevaluated gives false.
        if (super.enabled != ativo) {
            super.enabled = ativo;
            modificado = true;
        }

        // Only three messages exist; once the panel is discovered and nothing is loading, ajuda is
        // null and the help line is cleared.
        String ajuda = null;
        if (!periferico && this.estaConsultando)
            ajuda = activity.getString(R.string.Carregando_perifericos);
        else if (periferico && !activity.progAvaliada && this.estaConsultando)
            ajuda = activity.getString(R.string.Analisando_programacao_do_alarme);
        else if (!descoberto)
            ajuda = activity.getString(R.string.Conecte_se_a_mesma_rede_local_do_alarme);
        if (super.ajuda1 == null && ajuda != null || super.ajuda1 != null && !super.ajuda1.equals(ajuda)) {
            super.ajuda1 = ajuda;
            modificado = true;
        }
        
        return modificado;
    }
    
    /**
     * Sem permissao, ou descoberto localmente sem acesso online, chama o superior para obter a chave
     * no equipamento; caso contrario programa uma nova chave na funcao 570.
     */
    public void onClick(View view) {
        ConexoesActivity activity = (ConexoesActivity) this.weakActivity.get();
        if (activity == null)
            return;
        
        // validacao se descoberto ou menos permissao
        Map<String, EquipamentoData> equipamentos = activity.listarEquipamentosDescobertos();
        // Read again at click time so the route below uses the current discovery result.
        super.equipamento = (equipamentos != null ? equipamentos.get(activity.install.user) : null);
        boolean descoberto =  (super.equipamento != null);        
        boolean permissao = activity.install.getPermissao(TipoPermissao.PROG_STUDIO);
        // alarmenetOnline may be null, and null counts as offline.
        Boolean online = activity.install.alarmenetOnline;
        if (online == null)
            online = false;       
                
        // Example: with permission, discovered and online but no main peripheral, the key is still
        // fetched from the equipment; with permission and not discovered, the code goes on to
        // programming.
        if (!permissao || descoberto && (!online || activity.perifericoPrincipal == null)) {
            super.iniciarGetChave(R.string.Para_habilitar_o_Viaweb_Direct_ative_o_cadastro_automatico_funcao_571);
            return;
        }       
       
        // If neither route applies, for example permission, not discovered and no peripheral, the
        // click does nothing.
        if (activity.perifericoPrincipal != null && activity.commandControl != null) { 
            // 16 random bytes give 32 uppercase hex digits, matching the 32 passed with function
            // 570.
            this.novaChave = ByteUtil.toHexUpperString(CommonCrypto.randomCount(16));
            // The address is masked with 0xFF so it logs in the 0 to 255 range.
            activity.log.write("Bloco AtivarDirect clicado, programando funcao 570 endereco %d",
                    activity.perifericoPrincipal.endereco & 0xFF);            
                
            // Set before the commands start, so verificarConclusaoProgramacao acts on the next
            // completion.
            this.estaProgramando = true;
            ArrayList<FuncaoProg> funcoes = new ArrayList<FuncaoProg>();            
            funcoes.add(new FuncaoHexaProg(570, this.novaChave, Integer.valueOf(32), null));
                
            activity.commandControl.programarPeriferico(activity.perifericoPrincipal.endereco, funcoes);
            activity.commandControl.iniciarExecucao(activity, activity);
            activity.blocosAdapter.refreshBloco(this);
        }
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
     * Conclusao da programacao da chave Direct.
     * @param isSucesso se true, colocar no install a chave Direct e iniciar sincronizacao
     */
    void verificarConclusaoProgramacao(boolean isSucesso) {
        // Acts only once per key programmed here, and stops the spinner even on failure.
        if (!this.estaProgramando)
            return;
        this.estaProgramando = false;
        if (!isSucesso || this.novaChave == null)
            return;
        
        ConexoesActivity activity = (ConexoesActivity) this.weakActivity.get();       
        Config config = (activity != null ? activity.memoryStorage.getConfig() : null); 
        if (activity == null || config == null)
            return;
        
        activity.log.write("Chave Direct programada via cloud, salvando alarme");       
        
        // ajustar a chave para 32 digitos hexa
        if (this.novaChave.length() > 32)
            this.novaChave = this.novaChave.substring(0, 32);
        else if (this.novaChave.length() < 32) {
            // Pads on the right with zeros, so a 30-digit key gets two "0" appended. Longer keys
            // are cut above, so fromHexString always receives 32 digits, which is 16 bytes.
            StringBuilder temp = new StringBuilder(this.novaChave);
            for (int i = this.novaChave.length(); i < 32; ++i)
                temp.append("0");
            this.novaChave = temp.toString();
        }
        
        activity.temChaveDirect = true;
        // Sequence 3 moves from free to Direct only when it was the free one and no Direct
        // sequence is set yet.
        if (activity.sequenciaLivre == 3 && activity.sequenciaDirect == 0) {
            activity.sequenciaLivre = 0;
            activity.sequenciaDirect = 3;
        }
        activity.install.setChave(ByteUtil.fromHexString(this.novaChave));
        activity.install.permitirMergeInicial = true;
        
        if (!activity.iniciarSincronizacao(config, false)) {
            // sem sincronizacao, salvar direto em disco
            config.salvarEmDisco(activity.log, activity.getBaseContext());
        }
        // Tests are rerun whether or not synchronization started, with false here and true after
        // onChaveAdminSuccess.
        activity.refazerTestes(false);
    }
    
    /**
     * Chamado pelo BaseChaveDirectBloco superior quando obtem a chave admin com sucesso.
     */
    public void onChaveAdminSuccess(byte[] chaveAdmin, AuthNumData authNumData) {
        
        // The superclass handling runs first, and equipamento is checked afterwards because the
        // install update below depends on it.
        super.onChaveAdminSuccess(chaveAdmin, authNumData);
        ConexoesActivity activity = (ConexoesActivity) this.weakActivity.get();
        if (activity == null || super.equipamento == null)
            return;
        
        activity.log.write("Direct %s ativado ok, salvando alarme", super.equipamento.numSerie);       
        activity.install.atualizarDirectWifi(super.equipamento, chaveAdmin, authNumData);
        activity.install.obterCriarDiversos().setPermissoes(TipoPermissao.PROPRIETARIO_SERVICE);
        
        // Unlike the programming route, this one reassigns no sequence and starts no
        // synchronization before refazerTestes(true).
        activity.temChaveDirect = true;
        activity.install.permitirMergeInicial = true;
        activity.refazerTestes(true);
    }
    
}
