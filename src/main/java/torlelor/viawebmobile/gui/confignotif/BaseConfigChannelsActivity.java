/*
 * Builds the notification settings screen of an installation as a list of blocks, all rebuilt in
 * one adapter revision pass. refreshBlocos opens the pass, then finds or creates a
 * ConfigChannelBloco for each channel of the installation. The subclass then adds its own blocks,
 * and the pass is closed. The refresh menu item starts a sync from the in-memory config.
 */
package torlelor.viawebmobile.gui.confignotif;

import android.os.Bundle;
import android.view.MenuItem;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.ChannelData;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.BaseInstallActivity;

/**
 * Lists every notification channel of the installation; the subclass adds its own blocks after
 * them.
 */
public abstract class BaseConfigChannelsActivity extends BaseInstallActivity
{
	@Override
	protected int getLayoutId()
	{
		return R.layout.config_channels_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When super.onCreate has set cancelarActivity, the title and the load log are skipped.
		if (cancelarActivity)
			return;

		super.setTitle(R.string.Configurar_notificacoes);

		log.write("Tela de ConfigChannels %s carregada!", userInstall);
	}

	@Override
	protected void refreshBlocos(Config config)
	{
		// With no installation loaded, no revision is opened and the adapter's blocks stay as they
		// are.
		if (install == null)
			return;

		log.write("Iniciando revisao dos %d blocos da tela", blocosAdapter.getItemCount());
		// Every block lookup, refresh and addition below must happen between this call and
		// finalizarRevisaoBlocos.
		blocosAdapter.iniciarRevisaoBlocos();

		for (int i = 0, size = install.channels.size(); i < size; i++)
			refreshChannelBloco(install.channels.valueAtIndex(i));

		// The subclass blocks are revised last, after all channel blocks.
		refreshAppBlocos(config);

		// The returned counts come in this order: revised, new, modified, removed. The log line
		// below reads them in that order.
		int[] res = blocosAdapter.finalizarRevisaoBlocos();
		log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", res[0], res[1], res[2], res[3]);
	}

	abstract void refreshAppBlocos(Config config);

	private void refreshChannelBloco(ChannelData channel)
	{
		// The lookup uses the same ID the block gets from BaseChannelBloco.getID. A channel that
		// already has a block is refreshed instead of being added a second time.
		ConfigChannelBloco bloco = (ConfigChannelBloco)blocosAdapter.procurarBloco(BaseChannelBloco.getID(channel));

		if (bloco != null)
			blocosAdapter.refreshBloco(bloco);
		else
			blocosAdapter.adicionarBloco(new ConfigChannelBloco(this, channel));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.item_refresh)
		{
			// Usuario clicou para atualizar, inicia a sincronizacao
			Config config = memoryStorage.getConfig();
			if (config != null)
				super.iniciarSincronizacao(config, true);
			// The item counts as handled even when there is no config and nothing is synced.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
