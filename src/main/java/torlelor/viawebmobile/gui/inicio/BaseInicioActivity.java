package torlelor.viawebmobile.gui.inicio;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.GeralOrdemData;
import torlelor.viawebmobile.config.InstalacaoAtivo;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.BaseDiscoveryActivity;
import torlelor.viawebmobile.gui.alarme.AlarmeActivity;
import torlelor.viawebmobile.gui.bloco.BlocosAdapter;
import torlelor.viawebmobile.service.LoginSocialManager;
import torlelor.viawebmobile.service.LogoffService;

/**
 *
 * Base da tela inicial do app mobile
 *
 */

public abstract class BaseInicioActivity extends BaseDiscoveryActivity implements BlocosAdapter.MenuCabCallback, SwipeRefreshLayout.OnRefreshListener {

  // widget de swipe-to-refresh
  private SwipeRefreshLayout swipeLayout;



  @Override
  protected int getMenuId() {
    return R.menu.menu_edit;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.inicio_activity;
  }

  /**
   * Empty on purpose, so the start screen offers no back action.
   */
  @Override
  protected void configureBackButton() {
    // blocking back button
  }


  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    super.setTitle(R.string.Alarmes);
    
    // swipe to refresh
    swipeLayout = (SwipeRefreshLayout) super.findViewById(R.id.activityRootView);
    swipeLayout.setOnRefreshListener(this);
    
    blocosAdapter.habilitarContextualActionBar(R.string.Selecionar_alarmes, R.menu.cab_edit_desativar, this);
    
    // carregado!
    log.write("Tela inicial carregada!");

    // se clicou em uma notificacao, recupera o nome da instalacao
    final Intent intent = super.getIntent();
    if(intent != null) {
      final String installUser = intent.getStringExtra("install");
      if(installUser != null) {
        log.write("Opa, recebemos notificacao de %s, abrindo tela do alarme", installUser);
        // The extra is removed, so a later read of this intent does not open the alarm screen
        // again.
        intent.removeExtra("install");

        // inicia tela do alarme
        final Intent activation = new Intent(super.getApplicationContext(), AlarmeActivity.class);
        // Same key BaseInstalacaoBloco.onClick uses to pass the installation to AlarmeActivity.
        activation.putExtra("BaseInstallActivity.Instalacao", installUser);

        // se foi uma notificacao de alarme, e ela veio acompanhada com o nome da zona, passa pra tela do alarme
        final String zona = intent.getStringExtra("zona");
        if(zona != null)
          activation.putExtra("zona", zona);

        super.startActivity(activation);
      }
      // logout pedido por outra tela (BaseSyncActivity.AlertaComLogout) vem nos extras ao abrir; tirado ao ler, como "install"
      if(intent.getBooleanExtra("InicioActivity.EfetuarLogout", false)) {
        intent.removeExtra("InicioActivity.EfetuarLogout");
        efetuarLogout(intent.getBooleanExtra("InicioActivity.ApagarConfig", false), intent.getBooleanExtra("InicioActivity.AjustarHora", false), false);
      }
    }
  }

  
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only results for request code 8932 are handled. data is read without a null check, so a
    // RESULT_OK for this code must carry an Intent.
    if(requestCode == 8932) {
      if(resultCode == RESULT_OK) {
        // If both logout and deleteAccount are set, logout wins and the account is not deleted.
        if(data.getBooleanExtra("InicioActivity.EfetuarLogout",  false)) {
          efetuarLogout(data.getBooleanExtra("InicioActivity.ApagarConfig",  false),
              data.getBooleanExtra("InicioActivity.AjustarHora",  false), false);
        }
        else if(data.getBooleanExtra("InicioActivity.deleteAccount",  false)) {
          
          // zera o aceite dos termos de privacidade
          try {
            // Writing "0" truncates and replaces the file's content. A failure here is only
            // logged, and account deletion continues anyway.
            log.write("Escrevendo no arquivo %s", "privacy_agreement.txt");
            
            final BufferedWriter file = new BufferedWriter(new FileWriter(
                  new File(getFilesDir(), "privacy_agreement.txt")));
            file.write("0");
            file.close();

            log.write("Valor escrito no arquivo %s: 0", "privacy_agreement.txt");
          }
          catch (final Exception e) {
            log.write("Erro escrevendo no arquivo %s: %s", "privacy_agreement.txt", AppException.toDebugString(e));
          }
          
          // apaga a conta no servidor e efetua logout
          efetuarLogout(true, data.getBooleanExtra("InicioActivity.AjustarHora",  false), true);
        }
      }
    }
  }

  
  /**
   * Ends the session. With deleteAccount only the account deletion runs; otherwise logoff runs,
   * then the local config file is removed if asked. The agreement or login screen opens even when
   * no config is loaded. The clock settings screen opens after it when requested.
   */
  public void efetuarLogout(final boolean apagarConfig, final boolean ajustarHora, final boolean deleteAccount) {
    final Config config = memoryStorage.getConfig();
    if(config != null) {
      final LogoffService logoffService;
      
      if(deleteAccount) {
        log.write("Apagando conta do cliente na nuvem");

        logoffService = new LogoffService(log, super.getBaseContext());
        logoffService.efetuarDeleteAccount(config);
      }
      else {
        logoffService = new LogoffService(log, super.getBaseContext());
        logoffService.efetuarLogoffService(apagarConfig, config);
        
        // apaga a configuracao local
        if(apagarConfig) {
          // The file name depends on LoginSocialManager.idSocial, so this must run while idSocial
          // still holds the logged-in user.
          config.apagarConfigJson(LoginSocialManager.idSocial, super.getApplicationContext());
          log.write("Arquivo config%s.json excluido. Ate breve!", (LoginSocialManager.idSocial != null ? LoginSocialManager.idSocial : ""));
        }
      }
    }
    
    // antes de ir para o login, verifica se precisa concordar com os termos de uso
    if(super.precisaConcordarComOsTermosDeUso()) 
      super.abrirJanelaAgreement(true);
    else
      super.abrirJanelaLogin(true);
    
    // tambem abre o ajuste de hora
    if(ajustarHora) {
      // Some devices have no handler for ACTION_DATE_SETTINGS. startActivity then throws, and the
      // general settings screen is opened instead.
      try {
        log.write("Abrindo tela de ajuste de data e hora");
        super.startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
      }
      catch (final Exception e) {
        log.write("ERRO: tela de ajuste de data e hora nao existe, abrindo tela de configuracoes");
        super.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
      }
    }
  }
  
  
  @Override
  protected void onLoadedConfig(final Config config) {
    super.onLoadedConfig(config);
    // Every newly loaded config redraws the block list.
    refreshBlocos(config);
  }

  
  @Override
  protected void onRestart() {
    super.onRestart();

    final Config config = memoryStorage.getConfig();
    // Coming back from another screen, the config may have changed, so the blocks are revised
    // again.
    if(config != null)
      refreshBlocos(config);
    else
      log.write("Erro: nao pode dar refresh porque config is null!");
  }


  
  /**
   * Atualizar cada bloco da tela com os dados da nova configuracao 
   * 
   */
  
  public void refreshBlocos(@NonNull final Config config) {
    // Order matters. First the "Inicio" order is applied, then every add, refresh and removal
    // happens between iniciarRevisaoBlocos and finalizarRevisaoBlocos. The counts logged at the
    // end cover that window.
    log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());

    // deixa somente os blocos dos alarmes que deve aparecer
    final GeralOrdemData ordemBlocos = config.obterCriarGeralOrdem("Inicio");
    blocosAdapter.configurarOrdemBlocos(config, ordemBlocos);
    
    // Trocou a lista de blocos
    blocosAdapter.iniciarRevisaoBlocos();

    refreshAppBlocos(config);    
    
    // cria um bloco perene para o Syncronizador
    refreshSyncBloco();
    
    // cria um bloco perene para configurar o app
    criarConfigAppBloco();

    // Blocos de usuarios sociais
    refreshSocialBloco(config);

    // Trocou a lista de blocos, finaliza a revisao da lista
    final int[] qtdRevisados = blocosAdapter.finalizarRevisaoBlocos();
    
    // Array layout: [0] revised, [1] new, [2] modified, [3] removed.
    log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", qtdRevisados[0], qtdRevisados[1], qtdRevisados[2], qtdRevisados[3]);
  }
  
  abstract void refreshAppBlocos(@NonNull Config config);
   
  
  /**
   * Atualizar o bloco do alarme conforme seu estado de ativacao
   * 
   */

  void refreshAlarmeBloco(final InstalacaoData alarme) {
    // Only ATIVADO counts as active. Any other state removes the block or keeps it from being
    // added.
    final boolean ativo = (alarme.getAtivo() == InstalacaoAtivo.ATIVADO);
    
    // teve mudanca nos dados gerais da instalacao
    final InstalacaoBloco bloco = (InstalacaoBloco) blocosAdapter.procurarBloco(alarme.user);
    if(bloco != null) {
      
      // alarme nao esta ativado, removendo o bloco
      if(!ativo)
        blocosAdapter.removerBloco(bloco);
      
      // apenas atualiza o alarme que mudou
      else
        blocosAdapter.refreshBloco(bloco);
    }

    // adiciona o bloco se o alarme esta ativado
    else if(ativo)
      blocosAdapter.adicionarBloco(new InstalacaoBloco(this, alarme, super.getConfigSync()));
  }

  
  
  /**
   * Refresh do bloco que mostra o usuario social que logou neste app mobile com seu login de uma rede social
   *
   */

  void refreshSocialBloco(@NonNull final Config config) {
    // Present only while there is a social login. Added, refreshed or removed to follow idSocial.
    final UsuarioSocialBloco bloco = (UsuarioSocialBloco) blocosAdapter.procurarBloco("SocialBloco");
    if(bloco != null) 
      
      // remove se nao ha usuario social, senao atualiza
      if(LoginSocialManager.idSocial == null)
        blocosAdapter.removerBloco(bloco);
      else
        blocosAdapter.refreshBloco(bloco);
    
    else if(LoginSocialManager.idSocial != null)
      blocosAdapter.adicionarBloco(new UsuarioSocialBloco(this));
  }
  

  void refreshSyncBloco() {
    // Once created, the sync block is never removed here, only refreshed.
    final SyncBloco bloco = (SyncBloco) blocosAdapter.procurarBloco("SyncBloco");
    if(bloco != null)
      
      // apenas atualiza o syncronize que mudou
      blocosAdapter.refreshBloco(bloco);
    
    else
      blocosAdapter.adicionarBloco(new SyncBloco(this, super.getConfigSync()));
  }


  
  /**
   * Bloco para abrir a configuracao do app
   * 
   */

  void criarConfigAppBloco() {
    final ConfigAppBloco bloco = (ConfigAppBloco) blocosAdapter.procurarBloco(ConfigAppBloco.ID);
    // Created once and never refreshed. Its name and icon are fixed.
    if(bloco == null)
      blocosAdapter.adicionarBloco(new ConfigAppBloco(this));
  }
  

  void refreshAddAlarmeBloco(final boolean usuarioLogadoDoSistema) {
    // Keeps the add-alarm block present only while the flag is true. A refresh may swap its icon
    // through getIcone.
    final AddAlarmeBloco bloco = (AddAlarmeBloco) blocosAdapter.procurarBloco(AddAlarmeBloco.ID);
    if(bloco != null) {
      if(!usuarioLogadoDoSistema)
        blocosAdapter.removerBloco(bloco);
      else
        blocosAdapter.refreshBloco(bloco);
    }
    else if(usuarioLogadoDoSistema)
      blocosAdapter.adicionarBloco(new AddAlarmeBloco(this));
  }

  

  /**
   * Callback para monitorar a conexao wifi da activity chamada 
   * 
   */

  @Override
  public void onWifiConnectionChanged(final boolean isWifi) {
    super.onWifiConnectionChanged(isWifi);

    // Connection changes can change the address each installation block shows, so all blocks are
    // revised.
    final Config config = memoryStorage.getConfig();
    if(config == null) {
      log.write("Conexao wifi mudou, mas ERRO config retornado pelo memoryStorage is null!!");
      return;
    }
    
    // refresh em todos os blocos
    refreshBlocos(config);
  }

  
  @Override
  public void onInternetConnectionChanged(final boolean isWebUp) {
    super.onInternetConnectionChanged(isWebUp);

    final Config config = memoryStorage.getConfig();
    if(config == null) {
      log.write("Conexao internet mudou, mas ERRO config retornado pelo memoryStorage is null!!");
      return;
    }
    
    // refresh em todos os blocos
    refreshBlocos(config);
  }
  
  

  /**
   * Callbacks do syncronizador
   * 
   */

  @Override
  public void onConfigSyncError(@Nullable final AppException exception, final boolean deveTrocarOProblema) {
    // Blocks are revised before super shows the error, so spinners whose sync ended stop first.
    // config can be null after a logout.
    final Config config = memoryStorage.getConfig();
    // pode ser que o usuario fez logout, por isso config nao existe mais
    if(config != null) {

      log.write("Deu erro na sincronizacao, pare de girar e mostre o erro");
      
      // refresh em todos os blocos
      refreshBlocos(config);
    }
    else
      log.write("Deu erro na sincronizacao, mas ERRO config retornado pelo memoryStorage is null!!");

    // mensagem de erro para o usuario
    super.onConfigSyncError(exception, deveTrocarOProblema);
  }

  
  @Override
  public void onConfigSyncSuccess(final boolean somenteKeepAlive) {
    super.onConfigSyncSuccess(somenteKeepAlive);
    
    final Config config = memoryStorage.getConfig();
    if(config != null)
      refreshBlocos(config);
  }
  
  
  @Override
  public void onConfigSyncFinish(final boolean trocouConfig) {
    super.onConfigSyncFinish(trocouConfig);
    
    final Config config = memoryStorage.getConfig();
    if(config != null) {
      log.write("Fim da sincronizacao, pare de girar");
      refreshBlocos(config);
    }
  }
  

  
  /**
   * Callbacks dos botoes da toolbar
   * 
   */

  @Override
  public boolean onOptionsItemSelected(final MenuItem toolbarItem) {
    if(toolbarItem.getItemId() == R.id.item_edit) {
      blocosAdapter.ativarCAB(this);
      return true;
    }
    
    return super.onOptionsItemSelected(toolbarItem);
  }

  
  @Override
  public void onRefresh() {
    // Without a loaded config there is nothing to sync, so only the spinner is stopped.
    final Config config = memoryStorage.getConfig();
    if(config == null) {
      log.write("Swipe-to-refresh, mas ERRO config retornado pelo memoryStorage is null!!");
      swipeLayout.setRefreshing(false);
      return;
    }
    
    // a lista sera atualizada no callback
    log.write("Swipe-to-refresh: resincroniza com a nuvem");

    // inicia sincronizador geral deixando os alarmes como estavam
    iniciarSincronizacao(config, true);

    // aproveita o refresh que pode vir da sincronizacao
    refreshBlocos(config);
    
    // tira o disco de progresso
    swipeLayout.setRefreshing(false);
  }

  
  
  /**
   * Callbacks do menu de contextual action bar
   * 
   */

  @Override
  public boolean onMenuItemClick(final int menu_itemCab) {
    switch(menu_itemCab) {
      case R.id.item_desativar: {

        final Config config = memoryStorage.getConfig();
        if(config == null) {
          log.write("Menu CAB clicado, mas ERRO config retornado pelo memoryStorage is null!!");
          return false;
        }

        // For installation blocks deletion only marks the alarm as DESATIVAR. The sync started
        // below is what applies the marks.
        final int qtdDeleted = blocosAdapter.deleteSelected();
        if(qtdDeleted > 0) {
          log.write("%d blocos selecionados para desativar, desativando", qtdDeleted);

          // contabilizando estas mudancas para mandar aplicar via sincronizador
          if(iniciarSincronizacao(config, false)) {
            // aproveita o refresh que pode vir da sincronizacao e altera imediatamente o bloco
            refreshBlocos(config);
          }
        }
        else
          log.write("Nenhum bloco selecionado para desativar!");

        // The menu click counts as handled even when nothing was selected.
        return true;
      }

      case R.id.item_edit: {
        blocosAdapter.editSelected();
        return true;
      }
      
      default: return false;
    }
  }
  
}
