package torlelor.viawebmobile.gui.conexoes;

import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.EqtoComercialData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.service.ConsultarEqtosComerciais;
import torlelor.viawebmobile.viaweb.PerifericoData;

/**
 * Classe abstrata para implementar carga completa de periferico, com
 * servicos de ConsultasEqtosComerciais.
 */
public abstract class BaseCargaPerifActivity extends BaseInstallActivity
        implements ConsultarEqtosComerciais.ConsultarEqtosCallbacks {
    
    boolean carregandoPerifericos;
    private ArrayList<Integer> modelosConsultar;
    private ArrayList<Boolean> centraisConsultar;
    ConsultarEqtosComerciais consultarEqtosComerciais;
    boolean consultarModelosNuvem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.carregandoPerifericos = false;
        // This starts true so models missing in the first load are collected for the cloud query.
        this.consultarModelosNuvem = true;
        super.onCreate(savedInstanceState);
    }
    
    /**
     * The instance is created lazily, on first use, and kept in the field for the rest of this
     * activity.
     */
    private ConsultarEqtosComerciais getConsultarEqtosComerciais() {
        if (this.consultarEqtosComerciais == null)
            this.consultarEqtosComerciais = ConsultarEqtosComerciais.getInstance(this.log, super.getBaseContext());
        return this.consultarEqtosComerciais;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, so the shared instance's callbacks point at the current
        // activity.
        this.getConsultarEqtosComerciais().adotar(this, this);
    }
    
    /**
     * Se lista de perifericos ainda nao carregada, iniciar comando
     * obterListaPerifericos.
     * @return true se esta carregando perifericos
     */
    boolean verificarCargaPerifericos() {
        if (this.commandControl != null && super.install.perifericos == null) {
            this.commandControl.obterListaPerifericos();
            // sinalizar que a carga ja foi iniciada
            super.install.perifericos = new SparseArray<PerifericoData>();
            // This stays true until onCommandControlSuccess or onCommandControlError.
            this.carregandoPerifericos = true;
        }
        return this.carregandoPerifericos;
    }
    
    /**
     * Criar (quando primeira vez) ou refresh PerifericoBlocos apartir da lista
     * de perifericos na memoria. Tambem dispara consulta async dos nomes comerciais.
     */
    protected void refreshPerifericosBlocos() {
        
        int max = (super.install.perifericos != null ? super.install.perifericos.size() : 0);
        
        // ler cada periferico e refresh bloco existente ou criar novo bloco
        for (int i = 0; i < max; ++i) {
            PerifericoData periferico = super.install.perifericos.valueAt(i);
            
            // Blocos are keyed by address, so an existing one is refreshed, never duplicated.
            PerifericoBloco bloco = (PerifericoBloco) this.blocosAdapter.procurarBloco(PerifericoBloco.getID(periferico.endereco));
            if (bloco != null)
                this.blocosAdapter.refreshBloco(bloco);
            else
                this.blocosAdapter.adicionarBloco(new PerifericoBloco(this, periferico));
        }
        
        // consultar na Nuvem os nomes faltantes, apenas uma vez por carga
        if (this.consultarModelosNuvem && this.modelosConsultar != null && this.centraisConsultar != null &&
                this.modelosConsultar.size() > 0)
            this.getConsultarEqtosComerciais().consultarNomes(this.modelosConsultar, this.centraisConsultar, this, this);
        // This is cleared even when nothing was queued, so names are collected only in the first
        // pass after a load. onCommandControlSuccess turns it back on.
        this.consultarModelosNuvem = false;
    }
    
    /**
     * Procura primeiro nas informacoes de equipamentos comerciais conhecidas.
     * Se ainda vai consultar a Nuvem, adiciona o modelo a consulta e retorna null.
     * @param perifericoData com endereco e modelo
     * @return nome comercial encontrado, ou null se nao encontrado
     */
    String getNomeComercial(PerifericoData perifericoData) {
        EqtoComercialData eqto = this.getConsultarEqtosComerciais().getEqtoComercial(perifericoData);
        if (eqto != null && eqto.descricao != null)
            return eqto.descricao;
        
        // Once the flag is off, an unknown name returns null without being queued.
        if (this.consultarModelosNuvem) {
            
            // Both lists are created together because the same index in each describes one model.
            if (this.modelosConsultar == null || this.centraisConsultar == null) {
                this.modelosConsultar = new ArrayList<Integer>();
                this.centraisConsultar = new ArrayList<Boolean>();
            }
            
            // indicar se e central(true) ou periferico(false)
            boolean isCentral = (perifericoData.endereco == 1);         
            
            // Duplicates are detected by the pair (modelo, isCentral). The same model at address 1
            // and at another address is queued twice.
            int max = this.modelosConsultar.size();
            boolean achei = false;
            for (int i = 0; i < max && !achei; i++) {
                if (this.modelosConsultar.get(i).intValue() == perifericoData.modelo &&
                        this.centraisConsultar.get(i).booleanValue() == isCentral)
                    achei = true;
            }
            if (!achei) {
                this.modelosConsultar.add(Integer.valueOf(perifericoData.modelo));
                this.centraisConsultar.add(isCentral);
            }
            return null; // ainda carregando
        }
        return null; // nao encontrado
    }
    
    @Override
    protected void onStop() {
        
        // se nao esta mudando de configuracao, descartar lista vazia de perifericos
        if (!super.isChangingConfigurations() && this.install != null &&
                this.install.perifericos != null && this.install.perifericos.size() == 0)
            this.install.perifericos = null;
        
        super.onStop();
    }

    /**
     * Alerta de erro na consulta de nomes e atualizar tela.
     * @param exception erro retornado
     */
    @Override
    public void onConsultarEqtosError(AppException exception) {
        new AlertaDialog().setTitulo(R.string.Erro_ao_consultar_nomes_de_equipamentos)
                .setMensagem(exception.getLocalizedMessage(this))
                .show(super.getSupportFragmentManager(), "BaseCargaPerifActivity.nomesAlerta");
        
        Config config = this.memoryStorage.getConfig();
        if (config != null)
            this.refreshBlocos(config);
    }
    
    /**
     * Dados retornados, chamar refresh blocos para exibir os nomes.
     */
    @Override
    public void onConsultarEqtosSuccess() {
        
        // limpar depois de executar consulta
        if (this.modelosConsultar != null)
            this.modelosConsultar.clear();
        if (this.centraisConsultar != null)
            this.centraisConsultar.clear();
        
        Config config = this.memoryStorage.getConfig();        
        if (config != null)
            this.refreshBlocos(config);
    }
    
    /**
     * Erro de comando encerra a carga de perifericos.
     */
    @Override
    public void onCommandControlError(AppException exception) {
        super.onCommandControlError(exception);
        // An error ends the load but does not turn consultarModelosNuvem back on.
        this.carregandoPerifericos = false;
    }
    
    @Override
    public void onCommandControlSuccess() {
        // Only the success that ends a peripheral load re-enables the cloud name query.
        if (this.carregandoPerifericos) {
            this.consultarModelosNuvem = true;
            this.carregandoPerifericos = false;
        }
        super.onCommandControlSuccess();
    }
}
