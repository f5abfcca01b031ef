/*
 * Offers the demo license as a block placed at order 100000, ahead of the ComprarBloco blocks,
 * which start at 100100. A click creates a DEMO license in the installation, starts a sync and
 * rebuilds the activity's blocks.
 */
package torlelor.viawebmobile.gui.licenca;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.LicencaData;
import torlelor.viawebmobile.config.TipoLicenca;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;

/**
 * Offers the 30-day demo, which an installation may request only while it has no license at all.
 */
class DemoBloco extends IconeNomeBloco
{
   static final String ID = "DemoBloco";

   DemoBloco(LicencasActivity activity)
   {
      // The order 100000 places the demo just before the products, which LicencasActivity numbers
      // from 100100.
      super(activity, 100000, activity.getString(R.string.Solicitar_demonstracao_gratuita_de_30_dias));
      icone = R.drawable.ic_bloco_licenca;
   }

   @Override
   protected String getID()
   {
      return ID;
   }

   @Override
   public boolean canMove()
   {
      return false;
   }

   @Override
   public void onClick(View view)
   {
      // The activity is held only weakly, so the click is dropped if it no longer exists.
      LicencasActivity activity = (LicencasActivity) weakActivity.get();
      if (activity == null)
         return;

      // Uma unica demonstracao por instalacao
      if (!activity.install.podeSolicitarDemo())
         return;

      // The config is checked before any license is created. A missing config therefore leaves the
      // installation unchanged in memory.
      Config config = activity.memoryStorage.getConfig();
      if (config == null)
      {
         activity.log.write("Bloco de Demonstracao clicado, mas ERRO config retornado pelo memoryStorage is null!!");
         return;
      }

      activity.log.write("Bloco de Demonstracao clicado, criando licenca de demonstracao em %s", activity.install.user);
      // The license comes from the installation's collection, is typed DEMO, and is then added
      // with 30, matching the 30-day offer in the block's title.
      LicencaData licenca = activity.install.licencas.criarNovo();
      licenca.setTipo(TipoLicenca.DEMO);
      activity.install.adicionarLicenca(licenca, 30);

      // The sync carries the new license. The rebuild runs podeSolicitarDemo again for the changed
      // installation.
      activity.iniciarSincronizacao(config, false);
      activity.refreshBlocos(config);
   }
}
