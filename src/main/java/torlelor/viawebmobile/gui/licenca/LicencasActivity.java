/*
 * Lists an installation's licenses, the demo block while podeSolicitarDemo allows it, and one
 * purchase block per product that ComprasService has loaded. This activity adopts ComprasService
 * with itself as the callbacks. Each callback reads the in-memory config and, when present,
 * rebuilds the blocks in one revision pass: when the product list arrives, after a saved purchase
 * (which also starts a sync) and after a purchase error (which also shows a dialog). The refresh
 * menu item only starts a sync; the rebuild then depends on the base class.
 */
package torlelor.viawebmobile.gui.licenca;

import android.os.Bundle;
import android.view.MenuItem;

import com.android.billingclient.api.SkuDetails;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.compras.ComprasService;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.LicencaData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.util.AlertaDialog;

/**
 * Lists the licenses of the installation, the demo while it can still be requested and the
 * products that ComprasService offers for purchase.
 */
public class LicencasActivity extends BaseInstallActivity
                     implements ComprasService.ComprasCallbacks
{
   @Override
   protected int getLayoutId()
   { return R.layout.licencas_activity; }

   @Override
   protected int getMenuId()
   { return R.menu.menu_refresh; }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // When super.onCreate has set cancelarActivity, the title and the load log are skipped.
      if (cancelarActivity)
         return;

      super.setTitle(R.string.Assinaturas_e_licencas);
      log.write("Tela de Licencas %s carregada!", userInstall);
   }

   @Override
   protected void adotarComprasService()
   {
      // Esta tela recebe as callbacks, entao o ComprasService busca a lista de produtos
      memoryStorage.getComprasService(this).adotar(install, this, this);
   }

   @Override
   protected void refreshBlocos(Config config)
   {
      // Without an installation there is nothing to list, and no revision pass is opened.
      if (install == null)
         return;

      log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());
      // Every lookup and addition below must happen before finalizarRevisaoBlocos closes this
      // pass.
      blocosAdapter.iniciarRevisaoBlocos();

      for (int i = 0, size = install.licencas.size(); i < size; i++)
         refreshVigenteBloco(install.licencas.valueAtIndex(i));

      // Demonstracao somente enquanto a instalacao nao teve nenhuma licenca
      if (install.podeSolicitarDemo())
         refreshDemoBloco();

      ComprasService comprasService = memoryStorage.getComprasService(this);
      // produtos stays null until the list arrives. onComprasLista then runs this method again,
      // and that later pass adds the purchase blocks.
      if (comprasService.produtos != null)
      {
         // The order is 100100 plus the list index, so products keep the service's order after the
         // demo. For example, the third product gets 100102.
         for (int i = 0, size = comprasService.produtos.size(); i < size; i++)
            refreshComprarBloco(comprasService.produtos.get(i), i);
      }

      // The returned counts come in this order: revised, new, modified, removed. The log line
      // below reads them in that order.
      int[] revisionResult = blocosAdapter.finalizarRevisaoBlocos();
      log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)",
            revisionResult[0], revisionResult[1], revisionResult[2], revisionResult[3]);
   }

   private void refreshVigenteBloco(LicencaData licenca)
   {
      // Each license block is found by its idLicenca, so a license already shown is refreshed
      // instead of added again.
      VigenteBloco bloco = (VigenteBloco) blocosAdapter.procurarBloco(VigenteBloco.getID(licenca.idLicenca));

      if (bloco != null)
         blocosAdapter.refreshBloco(bloco);
      else
         blocosAdapter.adicionarBloco(new VigenteBloco(this, licenca));
   }

   private void refreshDemoBloco()
   {
      DemoBloco bloco = (DemoBloco) blocosAdapter.procurarBloco(DemoBloco.ID);

      if (bloco != null)
         blocosAdapter.refreshBloco(bloco);
      else
         blocosAdapter.adicionarBloco(new DemoBloco(this));
   }

   private void refreshComprarBloco(SkuDetails produto, int indice)
   {
      ComprarBloco bloco = (ComprarBloco) blocosAdapter.procurarBloco(ComprarBloco.getID(produto.getSku()));

      if (bloco != null)
         blocosAdapter.refreshBloco(bloco);
      else
         blocosAdapter.adicionarBloco(new ComprarBloco(this, 100100 + indice, produto));
   }

   @Override
   public void onComprasLista()
   {
      log.write("Lista de produtos recebida, atualizando tela");
      // Without a config the screen keeps its current blocks, and the received list is shown on a
      // later refresh.
      Config config = memoryStorage.getConfig();
      if (config != null)
         refreshBlocos(config);
   }

   @Override
   public void onComprasSuccess()
   {
      Config config = memoryStorage.getConfig();
      // The config is needed for both the sync and the rebuild, so a missing one only logs.
      if (config == null)
      {
         log.write("Compra salva na licenca, mas ERRO config retornado pelo memoryStorage is null!!");
         return;
      }

      // A licenca nova vai para a nuvem; a compra so eh consumida depois que ela tiver ID
      log.write("Compra salva na licenca, sincronizando");
      super.iniciarSincronizacao(config, true);
      refreshBlocos(config);
   }

   @Override
   public void onComprasError(AppException erro)
   {
      // The error text is shown in a dialog tagged "LicencasActivity.comprasAlerta". The rebuild
      // that follows runs whether or not a config is found.
      new AlertaDialog()
            .setMensagem(erro.getLocalizedMessage(this))
            .show(super.getSupportFragmentManager(), "LicencasActivity.comprasAlerta");

      // podeComprar pode ter voltado a true
      Config config = memoryStorage.getConfig();
      if (config != null)
         refreshBlocos(config);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      if (item.getItemId() == R.id.item_refresh)
      {
         Config config = memoryStorage.getConfig();
         if (config != null)
            super.iniciarSincronizacao(config, true);
         // The item counts as handled even when there is no config and nothing is synced.
         return true;
      }
      return super.onOptionsItemSelected(item);
   }
}
