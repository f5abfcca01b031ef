/*
 * Shows one purchasable product as a block that cannot be moved. The title is the name, and the
 * description and price are the two help lines. Its ID comes from the product's SKU, so
 * LicencasActivity finds and refreshes the same block on each pass.
 */
package torlelor.viawebmobile.gui.licenca;

import android.view.View;

import com.android.billingclient.api.SkuDetails;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.compras.ComprasService;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;

/**
 * One product from the Google Play list. A click starts the purchase through ComprasService, which
 * verifies it and saves the license.
 */
class ComprarBloco extends IconeNomeBloco
{
   private final SkuDetails produto;

   ComprarBloco(LicencasActivity activity, int ordem, SkuDetails produto)
   {
      super(activity, ordem, produto.getTitle());
      this.produto = produto;
      icone = R.drawable.ic_bloco_plus;
      ajuda1 = produto.getDescription();
      ajuda2 = produto.getPrice();
   }

   @Override
   protected String getID()
   {
      return getID(produto.getSku());
   }

   /**
    * Static, so the activity can compute the ID of a SKU before any block exists. For example, SKU
    * "abc" gives "ComprarBlocoabc".
    */
   public static String getID(String sku)
   {
      return "ComprarBloco" + sku;
   }

   @Override
   public boolean canMove()
   {
      return false;
   }

   @Override
   public void onClick(View view)
   {
      // The activity is held only weakly, so the click does nothing once it is gone.
      LicencasActivity activity = (LicencasActivity) weakActivity.get();
      if (activity == null)
         return;

      ComprasService comprasService = activity.memoryStorage.getComprasService(activity);
      // While podeComprar is false the click is only logged. Nothing is started until
      // ComprasService allows purchases again.
      if (!comprasService.podeComprar)
      {
         activity.log.write("Bloco de compra %s clicado, mas ja ha compra em andamento", produto.getSku());
         return;
      }

      activity.log.write("Bloco de compra %s clicado, iniciando compra", produto.getSku());
      comprasService.iniciarCompra(produto);
   }
}
