package torlelor.viawebmobile.gui;

import android.content.Intent;

import androidx.fragment.app.FragmentManager;

import java.util.Map;

import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.direct.DirectDiscovery;
import torlelor.viawebmobile.direct.EquipamentoData;
import torlelor.viawebmobile.gui.configevento.ConfigEventoActivity;
import torlelor.viawebmobile.gui.util.MigracaoCDDialog;
import torlelor.viawebmobile.gui.util.NecessitaLicencaDialog;

/**
 * Activity base que procura equipamentos directs na rede wifi local
 * e avisa o usuario da migracao Cloud+Direct.
 * @see DirectDiscovery
 */
public abstract class BaseDiscoveryActivity extends BaseSyncActivity implements DirectDiscovery.DiscoveryCallbacks {

    // discovery processes
    private DirectDiscovery directDiscovery;
    // cloud+direct migration processes
    private MigracaoCDDialog migracaoCDDialog;

    /**
     * Reconfigura a janela de migracao Cloud+Direct, caso ja exista, com o novo config.
     * @param config o config carregado
     */
    @Override
    protected void onLoadedConfig(Config config) {
        super.onLoadedConfig(config);
        migracaoCDDialog = (MigracaoCDDialog)super.getSupportFragmentManager().findFragmentByTag("BaseDiscoveryActivity.migracaoCDDialog");
        if(migracaoCDDialog != null) {
            migracaoCDDialog.configurar(config);
        }
    }

    /**
     * Devolve os equipamentos encontrados na rede direct
     * @return null caso nenhum equipamento tenha sido descoberto
     */
    public Map<String, EquipamentoData> listarEquipamentosDescobertos( ) {
        if(directDiscovery == null) {
            directDiscovery = DirectDiscovery.getInstance(log);
        }
        if(directDiscovery.equipamentosDescobertos.size() == 0) {
            return null;
        }
        return directDiscovery.equipamentosDescobertos;
    }

    /**
     * Marca que a descoberta de directs precisa ser feita novamente
     */
    protected void marcarDirectDiscoveryPendente() {
        if(directDiscovery == null) {
            directDiscovery = DirectDiscovery.getInstance(log);
        }
        directDiscovery.precisaProcurar = true;
    }

    /**
     * Ao voltar a tela, procura directs se temos wifi e reabre a janela de migracao Cloud+Direct se houver migracao
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(reachability.temConexaoWifi()) {
            log.write("Temos wifi, vamos abrir o processo de descoberta de directs");
            iniciarDirectDiscovery(false);
        } else {
            log.write("Nao temos wifi, adiamos o processo de descoberta de directs");
        }

        Config config = memoryStorage.getConfig();
        if(config != null && config.installMigradoDe != null && config.installMigradoPara != null) {
            log.write("Reabrindo janela da migracao Cloud+Direct de %s / %s", config.installMigradoDe, config.installMigradoPara);
            abrirMigracaoCloudDirect(config);
        }
    }

    /**
     * Abre a janela que avisa o usuario da migracao Cloud+Direct
     * @see BaseSyncActivity#onConfigSyncSuccess(boolean)
     */
    public void abrirMigracaoCloudDirect(Config config) {
        // o dialogFragment e o dialog serao mantidos em memoria pela activity mesmo que o usuario troque a orientacao do aparelho
        FragmentManager fm = super.getSupportFragmentManager();
        migracaoCDDialog = (MigracaoCDDialog)fm.findFragmentByTag("BaseDiscoveryActivity.migracaoCDDialog");
        boolean novo = migracaoCDDialog == null;
        if(novo) {
            migracaoCDDialog = new MigracaoCDDialog();
        }

        migracaoCDDialog.configurar(config);
        if(novo) {
            fm.beginTransaction().add(migracaoCDDialog, "BaseDiscoveryActivity.migracaoCDDialog").commit();
        }
    }

    /**
     * Inicia a procura de directs na rede local; sem doWifiReset e sem procura pendente,
     * apenas adota o processo ja existente.
     */
    protected void iniciarDirectDiscovery(boolean doWifiReset) {
        if(directDiscovery == null) {
            directDiscovery = DirectDiscovery.getInstance(log);
        }
        if(doWifiReset || directDiscovery.precisaProcurar) {
            directDiscovery.iniciarProcura(this, this);
        } else {
            log.write("Nao precisa procurar directs nesta rede (ja fizemos isso antes), mas vamos adotar o processo");
            directDiscovery.adotar(this, this);
        }
    }

    /**
     * Reinicia o wifi usado pela descoberta de directs
     */
    protected void resetDiscoveryWifi() {
        if(directDiscovery != null) {
            directDiscovery.resetWifi();
        }
    }

    /**
     * Ao terminar o app, marca que a descoberta de directs deve ser refeita
     * @see BaseActivity#onAppFinish()
     */
    @Override
    protected void onAppFinish() {
        super.onAppFinish();
        if(directDiscovery != null) {
            directDiscovery.precisaProcurar = true;
        }
    }

    /**
     * Ao conectar no wifi inicia a descoberta de directs; ao perder o wifi, cancela a descoberta
     */
    @Override
    public void onWifiConnectionChanged(boolean connected) {
        super.onWifiConnectionChanged(connected);
        if(connected) {
            log.write("Wifi conectado, vamos abrir o processo de descoberta de directs");
            iniciarDirectDiscovery(false);
        } else if(directDiscovery != null) {
            log.write("Wifi desconectado, cancelando o processo de descoberta de directs");
            directDiscovery.resetWifi();
            directDiscovery.cancelar(this);
        }
    }

    public void oferecerLicencaParaLiberarRecurso() {
        // o dialogFragment e o dialog serao mantidos em memoria pela activity mesmo que o usuario troque a orientacao do aparelho
        FragmentManager fm = super.getSupportFragmentManager();
        NecessitaLicencaDialog dialog = (NecessitaLicencaDialog)fm.findFragmentByTag("BaseDiscoveryActivity.necessitaLicencaDialog");
        if(dialog == null) {
            dialog = new NecessitaLicencaDialog();
        }
        fm.beginTransaction().add(dialog, "BaseDiscoveryActivity.necessitaLicencaDialog").commit();
    }

    /**
     * Abre a tela de configuracao de um evento da instalacao
     * @param instalacao instalacao cujo evento sera configurado
     * @param evento evento a configurar
     */
    public void abrirConfigEvento(InstalacaoData instalacao, String evento) {
        Intent intent = new Intent(super.getApplicationContext(), ConfigEventoActivity.class);
        intent.putExtra("BaseInstallActivity.Instalacao", instalacao.user);
        intent.putExtra("ConfigEventoActivity.Evento", evento);
        super.startActivity(intent);
    }

    /**
     * Apos o sync do config, atualiza o IP wifi das instalacoes com os equipamentos descobertos
     * e abre a janela de migracao Cloud+Direct se houver migracao
     * @param doSync valor recebido do sync; passa a true se algum IP wifi foi atualizado
     */
    @Override
    public void onConfigSyncSuccess(boolean doSync) {
        Config config = memoryStorage.getConfig();
        if(config != null) {
            // atualiza o IP wifi das instalacoes com os equipamentos ja descobertos
            Map<String, EquipamentoData> conhecidos = listarEquipamentosDescobertos();
            if(conhecidos != null) {
                for(EquipamentoData equipamento: conhecidos.values()) {
                    InstalacaoData instalacao = config.alarmes.get(equipamento.numSerie);
                    if(instalacao != null && instalacao.atualizarIPWifi(equipamento)) {
                        log.write("Nova instalacao %s ja tem endereco IP no wifi!", instalacao.user);
                        doSync = true;
                    }
                }
            }

            if(config.installMigradoDe != null && config.installMigradoPara != null) {
                log.write("Abrindo janela para avisar usuario da migracao Cloud+Direct de %s / %s", config.installMigradoDe, config.installMigradoPara);
                abrirMigracaoCloudDirect(config);
            }
        }

        super.onConfigSyncSuccess(doSync);
    }

    /**
     * Um equipamento direct foi encontrado: atualiza o IP wifi da instalacao correspondente
     * @param equipamento dados do equipamento descoberto
     */
    @Override
    public void onDiscoveryFind(EquipamentoData equipamento) {
        // vamos atualizar o IP deste equipamento
        Config config = memoryStorage.getConfig();
        if(config != null) {
            InstalacaoData instalacao = config.alarmes.get(equipamento.numSerie);
            if(instalacao != null && instalacao.atualizarIPWifi(equipamento)) {
                log.write("Instalacao %s mudou endereco IP interno", instalacao.user);
            }
        } else {
            log.write("Descobriu equipamento direct, mas ERRO config retornado pelo memoryStorage is null!!");
        }
    }

    /**
     * Erro durante a descoberta de directs
     * @param e excessao propagada para a callback do discovery
     */
    @Override
    public void onDiscoveryError(AppException e) {
        // redefinido pelas subclasses, se necessario
    }

    /**
     * Fim da descoberta de directs
     */
    @Override
    public void onDiscoveryFinish() {
        // redefinido pelas subclasses, se necessario
    }
}
