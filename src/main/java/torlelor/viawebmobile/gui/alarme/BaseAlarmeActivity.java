package torlelor.viawebmobile.gui.alarme;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.PGMData;
import torlelor.viawebmobile.config.QuadroData;
import torlelor.viawebmobile.config.ZonaData;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.BlocosAdapter;
import torlelor.viawebmobile.gui.pgms.PGMBloco;
import torlelor.viawebmobile.gui.zonas.ZonaActivity;
import torlelor.viawebmobile.gui.zonas.ZonaBloco;

/**
 * Alarm dashboard screen. The grid of blocks is rebuilt in refreshBlocos, and subclasses add their
 * own blocks through refreshAppBlocos.
 */
abstract public class BaseAlarmeActivity extends BaseInstallActivity implements BlocosAdapter.MenuCabCallback, SwipeRefreshLayout.OnRefreshListener
{
  private SwipeRefreshLayout swipeLayout;

  @Override
  protected int getLayoutId()
  {
    return R.layout.alarme_activity;
  }

  @Override
  protected int getMenuId()
  {
    return R.menu.menu_edit_refresh;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The superclass sets cancelarActivity when this screen must not continue, so return before
    // touching any views.
    if (cancelarActivity) return;

    // The layout's root view is the SwipeRefreshLayout itself.
    swipeLayout = (SwipeRefreshLayout)super.findViewById(R.id.activityRootView);
    swipeLayout.setOnRefreshListener(this);

    blocosAdapter.habilitarContextualActionBar(R.string.Selecionar_blocos, R.menu.cab_edit_ocultar, this);
    log.write("Tela de Alarme %s carregada!", userInstall);

    //verificar se recebemos uma notificacao de evento entao devemos abrir direto a tela de CFTV da zona
    Intent intent = super.getIntent();
    if (intent != null)
    {
      String zonaStr = intent.getStringExtra("zona");
      Integer idZona = null;
      // A missing or non-numeric "zona" extra leaves idZona null, and the notification is then
      // ignored without error.
      if (zonaStr != null)
      try
      {
        idZona = Integer.valueOf(zonaStr);
      }
      catch(Exception ex) {}

      if (idZona != null)
      {
        Config config = memoryStorage.getConfig();
        if (config != null)
        {
          // Jumping to the camera screen needs both a loaded config and a zone that has CFTV;
          // otherwise the user stays on the dashboard.
          ZonaData zonaData = install.zonas.getID(idZona);
          if (zonaData != null && zonaData.getCftv() != null)
          {
            //ok, configuracao carregada e zona nos leva pra uma tela de CFTV

            log.write("Opa, recebemos notificacao da zona %d, abrindo tela da camera", idZona);
            // Drop the extra so a later onCreate reading this same intent does not open the camera
            // screen again.
            intent.removeExtra("zona");

            Intent cftvIntent = new Intent(super.getApplicationContext(), ZonaActivity.class);
            cftvIntent.putExtra("BaseInstallActivity.Instalacao", install.user);
            cftvIntent.putExtra("ZonaActivity.Zona", idZona);

            super.startActivity(cftvIntent);
          }
          else log.write("Opa, recebemos notificacao da zona %d, mas nao tem camera. Fique aqui", idZona);
        }
        else log.write("Opa, recebemos notificacao da zona %d, mas config ainda nao foi carregado. Fique aqui", idZona);
      }
    }
  }//of onCreate

  @Override
  protected boolean verificarAlarmeConfig(Config config)
  {
    boolean result = super.verificarAlarmeConfig(config);
    // The title is only changed when the superclass accepted the config and an installation is
    // loaded.
    if (result && config != null && install != null)
    {
      //mudar o titulo da tela com o nome da instalacao no alarme
      super.setTitle(install.getNomeAlarme());
    }

    return result;
  }

  @Override
  protected void refreshBlocos(Config config)
  {
    if (this.install == null) return;
    log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());

    // Apply the saved "Alarme" block order before the revision. The refresh calls below run
    // between iniciarRevisaoBlocos and finalizarRevisaoBlocos, and each one adds, refreshes or
    // removes its block.
    blocosAdapter.configurarOrdemBlocos(config, install.obterCriarInstallOrdem("Alarme"));
    blocosAdapter.iniciarRevisaoBlocos();

    refreshArmarBloco();
    refreshDesarmarBloco();

    for (int i = 0, size = install.quadros.size(); i < size; i++)
    {
      QuadroData quadroData = install.quadros.valueAtIndex(i);
      refreshQuadroBloco(quadroData);
    }

    refreshPanicoBloco();
    refreshZonasBloco();

    for (int i = 0, size = install.zonas.size(); i < size; i++)
    {
      ZonaData zonaData = install.zonas.valueAtIndex(i);
      Boolean mostrar = zonaData.getAtalho();
      // A null atalho counts as false, so only zones marked as shortcuts get their own block.
      if (mostrar == null || !mostrar) continue;

      refreshZonaBloco(zonaData.zona);
    }

    for (int i = 0, size = install.pgms.size(); i < size; i++)
    {
      PGMData pgmData = install.pgms.valueAtIndex(i);
      refreshPGMBloco(pgmData);
    }

    criarEventosBloco();
    refreshDiagBloco();
    criarConfigBloco();
    criarAcessosBloco();

    refreshAppBlocos();

    int changeInfo[] = blocosAdapter.finalizarRevisaoBlocos();
    // Per the log format, the four counts are blocks revised, new, modified and removed.
    log.write("%d blocos revisados (%d novos, %d modificados, %d removidos): iniciando CommandControl", changeInfo[0], changeInfo[1], changeInfo[2], changeInfo[3]);

    // The status arrays are created only when a CommandControl exists, so later status updates
    // never find them null.
    if (this.commandControl != null)
    {
      this.setExtraRefresh(commandControl.iniciarExecucao(this, this));
      if (install.particoesStatus == null) install.particoesStatus = new SparseArray<>();
      if (install.zonasStatus == null) install.zonasStatus = new SparseArray<>();
      if (install.saidasStatus == null) install.saidasStatus = new SparseArray<>();
    }
  }

  /**
   * Called inside the revision, so subclass blocks are counted and ordered like the rest.
   */
  abstract void refreshAppBlocos();

  private void refreshArmarBloco()
  {
    boolean adicionar = true;
    // Shown by default. Only an existing diversos with mostrarArmar false hides it, and the block
    // is then removed if it is present.
    if (install.diversos != null && !install.diversos.getMostrarArmar()) adicionar = false;

    ArmarBloco armarBloco = (ArmarBloco)blocosAdapter.procurarBloco("ArmarBloco");
    if (armarBloco != null)
    {
      //ja tem, remover se necessario
      if (!adicionar) blocosAdapter.removerBloco(armarBloco);
    }
    else if (adicionar)
    {
      //nao tem ainda, adicionar
      blocosAdapter.adicionarBloco(new ArmarBloco(this));
    }
  }

  private void refreshDesarmarBloco()
  {
    boolean adicionar = true;
    // Same rule as Armar, using mostrarDesarmar.
    if (install.diversos != null && !install.diversos.getMostrarDesarmar()) adicionar = false;

    DesarmarBloco desarmarBloco = (DesarmarBloco)blocosAdapter.procurarBloco(DesarmarBloco.ID);
    if (desarmarBloco != null)
    {
      //ja tem, remover se necessario
      if (!adicionar) blocosAdapter.removerBloco(desarmarBloco);
    }
    else if (adicionar)
    {
      //nao tem ainda, adicionar
      blocosAdapter.adicionarBloco(new DesarmarBloco(this));
    }
  }

  private void refreshQuadroBloco(QuadroData quadroData)
  {
    QuadroBloco quadroBloco = (QuadroBloco)blocosAdapter.procurarBloco(QuadroBloco.getID(quadroData));
    // Existing quadro blocks are refreshed even without a CommandControl, but new ones are only
    // created when one exists.
    if (quadroBloco != null)
    {
      //nao is null entao jah tem
      //atualiza tudo porque possivelmente atualizamos o install config
      blocosAdapter.refreshBloco(quadroBloco);
    }
    else if (commandControl != null)
    {
      //nao tem ainda, criar e adicionar
      blocosAdapter.adicionarBloco(new QuadroBloco(this, quadroData, commandControl));
    }
  }

  private void refreshPanicoBloco()
  {
    // Panic is hidden by default and only appears when diversos has a panic event configured.
    boolean adicionar = false;

    if (install.diversos != null)
    {
      String panicoEvento = install.diversos.getPanicoEvento();
      if (panicoEvento != null) adicionar = true;
    }

    PanicoBloco panicoBloco = (PanicoBloco)blocosAdapter.procurarBloco("PanicoBloco");
    if (panicoBloco != null)
    {
      //ja tem, remover se nao precisa mais
      if (!adicionar) blocosAdapter.removerBloco(panicoBloco);
      else blocosAdapter.refreshBloco(panicoBloco);
    }
    else if (adicionar)
    {
      //nao tem ainda, adicionar
      blocosAdapter.adicionarBloco(new PanicoBloco(this));
    }
  }

  private void refreshZonasBloco()
  {
    boolean adicionar = true;
    // Same visibility rule as Armar, using mostrarZonas.
    if (install.diversos != null && !install.diversos.getMostrarZonas()) adicionar = false;

    //adicionar o bloco de zonas
    ZonasBloco zonasBloco = (ZonasBloco)blocosAdapter.procurarBloco("ZonasBloco");
    if (zonasBloco != null)
    {
      //ja tem, remover se necessario
      if (!adicionar) blocosAdapter.removerBloco(zonasBloco);
    }
    else if (adicionar)
    {
      //nao tem ainda, adicionar
      blocosAdapter.adicionarBloco(new ZonasBloco(this));
    }
  }

  private void refreshZonaBloco(int zona)
  {
    ZonaBloco zonaBloco = (ZonaBloco)blocosAdapter.procurarBloco(ZonaBloco.getID(zona));
    if (zonaBloco != null)
    {
      //nao is null entao jah tem
      blocosAdapter.refreshBloco(zonaBloco);
    }
    else if (commandControl != null)
    {
      //nao tem ainda, adicionar
      blocosAdapter.adicionarBloco(new ZonaBloco(this, zona));
    }
  }

  private void refreshPGMBloco(PGMData pgmData)
  {
    PGMBloco pgmBloco = (PGMBloco)blocosAdapter.procurarBloco(PGMBloco.getID(pgmData));
    if (pgmBloco != null)
    {
      //nao is null entao jah tem
      blocosAdapter.refreshBloco(pgmBloco);
    }
    else if (commandControl != null)
    {
      //nao tem ainda, adicionar
      blocosAdapter.adicionarBloco(new PGMBloco(this, pgmData, false));
    }
  }

  private void criarEventosBloco()
  {
    //sempre mostrar o bloco de eventos
    MensagensBloco eventoBloco = (MensagensBloco)blocosAdapter.procurarBloco("MensagensBloco");
    // Events, config and access blocks are never removed here. They are only re-added if missing.
    if (eventoBloco == null) blocosAdapter.adicionarBloco(new MensagensBloco(this));
  }

  private void refreshDiagBloco()
  {
    boolean adicionar = true;
    if (install.diversos != null && !install.diversos.getMostrarDiagnostico()) adicionar = false;

    DiagnosticoBloco diagBloco = (DiagnosticoBloco)blocosAdapter.procurarBloco(DiagnosticoBloco.ID);
    if (diagBloco != null)
    {
      //ja tem, remover se necessario
      if (!adicionar) blocosAdapter.removerBloco(diagBloco);
    }
    else if (adicionar)
    {
      //nao tem ainda, adicionar
      blocosAdapter.adicionarBloco(new DiagnosticoBloco(this));
    }
  }

  private void criarConfigBloco()
  {
    //sempre mostrar o bloco de config alarme
    ConfigAlarmeBloco configBloco = (ConfigAlarmeBloco)blocosAdapter.procurarBloco(ConfigAlarmeBloco.ID);
    if (configBloco == null) blocosAdapter.adicionarBloco(new ConfigAlarmeBloco(this));
  }

  private void criarAcessosBloco()
  {
    //sempre mostrar o bloco de acessos
    AcessosBloco acessosBloco = (AcessosBloco)blocosAdapter.procurarBloco("AcessosBloco");
    if (acessosBloco == null) blocosAdapter.adicionarBloco(new AcessosBloco(this));
  }

  @Override
  public void onWifiConnectionChanged(boolean isWifiEnabled)
  {
    // Connectivity changes can create or drop the CommandControl, so the blocks that depend on it
    // are revised again.
    super.onWifiConnectionChanged(isWifiEnabled);

    Config config = memoryStorage.getConfig();
    if (config == null)
    {
      log.write("Conexao wifi mudou, mas ERRO config retornado pelo memoryStorage is null!!");
      return;
    }

    //adicionar ou remover os blocos relacionados ao commandControl
    this.refreshBlocos(config);
  }

  @Override
  public void onInternetConnectionChanged(boolean isInternetEnabled)
  {
    super.onInternetConnectionChanged(isInternetEnabled);

    Config config = memoryStorage.getConfig();
    if (config == null)
    {
      log.write("Conexao internet mudou, mas ERRO config retornado pelo memoryStorage is null!!");
      return;
    }

    //adicionar ou remover os blocos relacionados ao commandControl
    this.refreshBlocos(config);
  }

  @Override
  public void onCommandControlAguarde(String tag, String msg, int retries)
  {
    super.onCommandControlAguarde(tag, msg, retries);
    if (this.install == null) return;

    // The retry count is appended when it is above 1. For example, "msg" with 3 retries becomes
    // "msg 3".
    if (retries > 1) msg += " " + retries;
    // Only quadro and PGM blocks show the waiting message.
    for (int i = 0, size = install.quadros.size(); i < size; i++)
    {
      QuadroData quadroData = install.quadros.valueAtIndex(i);
      QuadroBloco quadroBloco = (QuadroBloco)blocosAdapter.procurarBloco(QuadroBloco.getID(quadroData));
      if (quadroBloco != null)
      {
        quadroBloco.refreshAguarde(msg);
      }
    }

    for (int i = 0, size = install.pgms.size(); i < size; i++)
    {
      PGMData pgmData = install.pgms.valueAtIndex(i);
      PGMBloco pgmBloco = (PGMBloco) blocosAdapter.procurarBloco(PGMBloco.getID(pgmData));
      if (pgmBloco != null)
      {
        pgmBloco.refreshAguarde(msg);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.item_edit:
        blocosAdapter.ativarCAB(BaseAlarmeActivity.this);
        return true;

      case R.id.item_refresh:
        // Order matters: status is cleared first so refreshBlocos requests fresh status, then
        // sincronizacao forces the commands out. Without a config nothing happens, but the item
        // still counts as handled.
        Config config = memoryStorage.getConfig();
        if (config != null)
        {
          //limpar status para forcar mais comandos
          super.limparInstallStatus();

          //chamar o refreshBlocos para solicitar os status novos pro CommandControl
          this.refreshBlocos(config);

          //chamar o iniciarSincronizacao para forcar os comandos pro alarme
          super.iniciarSincronizacao(config, true);
        }

        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }//of onOptionsItemSelected

  @Override
  public void onRefresh()
  {
    //vamos forcar o refresh de tudo

    Config config = memoryStorage.getConfig();
    if (config == null)
    {
      log.write("Swipe-to-refresh, mas ERRO config retornado pelo memoryStorage is null!!");
      return;
    }

    log.write("Swipe-to-refresh: zera o alarme e reenvia os comandos");

    //limpar status para forcar mais comandos
    super.limparInstallStatus();

    //chamar o refreshBlocos para solicitar os status novos pro CommandControl
    this.refreshBlocos(config);

    //chamar o iniciarSincronizacao para forcar os comandos pro alarme
    super.iniciarSincronizacao(config, true);

    // The spinner stops right away, while the commands it started keep running in the
    // CommandControl.
    swipeLayout.setRefreshing(false);
  }

  @Override
  public boolean onMenuItemClick(int itemId)
  {
    switch (itemId)
    {
      case R.id.item_ocultar:
      {
        Config config = memoryStorage.getConfig();
        if (config == null)
        {
          log.write("Menu CAB clicado, mas ERRO config retornado pelo memoryStorage is null!!");
          return false;
        }

        // deleteSelected returns how many blocks were hidden. With 0 there is nothing to save or
        // redraw.
        int qtdBlocos = blocosAdapter.deleteSelected();
        if (qtdBlocos > 0)
        {
          log.write("%d blocos selecionados para ocultar", qtdBlocos);

          //chamar o iniciarSincronizacao para salvar a config
          super.iniciarSincronizacao(config, false);

          //chamar o refreshBlocos para refletir na tela a config nova
          this.refreshBlocos(config);
        }
        else log.write("Nenhum bloco selecionado para ocultar!");

        return true;
      }

      case R.id.item_edit:
        blocosAdapter.editSelected();
        return true;

      default:
        return false;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    //o requestCode de escolha de particoes comeca em 37 e indica o indice do quadro
    QuadroData quadroData = null;
    // Partition-selection request codes start at 37 and give the quadro index. For example,
    // requestCode 38 refers to the quadro at index 1.
    if (install != null) quadroData = install.quadros.valueAtIndex(requestCode - 37);

    if (quadroData != null && resultCode == RESULT_OK)
    {
      //voltou de escolher particoes no quadro, atualizar!

      int particoes = data.getIntExtra("SelectParticoesActivity.ParticoesSel", 0);
      // A result of 0 partitions is ignored and the quadro keeps its previous value.
      if (particoes != 0)
      {
        log.write("Tela SelectParticoesActivity retornou particoes %d, alterando quadro %d", particoes, requestCode);
        quadroData.setParticoes(particoes);

        //salvar a config em disco
        Config config = memoryStorage.getConfig();
        if (config != null)
        {
          config.salvarEmDisco(log, super.getBaseContext());
        }
        else log.write("Alterou quadro, mas ERRO config retornado pelo memoryStorage is null!!");
      }
    }
  }//of onActivityResult

}//of public abstract class BaseAlarmeActivity extends BaseInstallActivity implements BlocosAdapter.MenuCabCallback, SwipeRefreshLayout.OnRefreshListener
