package torlelor.viawebmobile.gui.confignotif;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import java.util.Random;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.ChannelData;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.BaseInstallActivity;

/**
 * Edit screen for a single notification channel. An idChannel of 0 means a new channel, which is
 * only created in the config once the user changes its first value.
 */
public abstract class BaseChannelActivity extends BaseInstallActivity
{
	private int idChannel;

	/**
	 * Stays null on the new-channel screen until the user changes a value. Every block must handle
	 * null.
	 */
	ChannelData channel;

	/** Channel padrao: o de menor id (em valor absoluto), sem nome e sem bloco de nome */
	boolean isDefault;

	@Override
	protected int getLayoutId()
	{
		return R.layout.config_channel_activity;
	}

	@Override
	protected int getMenuId()
	{
		return R.menu.menu_refresh;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// An id in the saved state wins over the intent extra. The extra is read only while the id
		// is still 0.
		Intent intent = super.getIntent();

		if (savedInstanceState != null)
			this.idChannel = savedInstanceState.getInt("ConfigChannelActivity.Channel", 0);

		if (this.idChannel == 0 && intent != null)
			this.idChannel = intent.getIntExtra("ConfigChannelActivity.Channel", 0);

		// O this.idChannel precisa estar definido antes do super.onCreate()
		super.onCreate(savedInstanceState);
		if (this.cancelarActivity) return;

		this.log.write("Tela de ConfigChannel-%d %s carregada!", this.idChannel, this.userInstall);
	}

	/**
	 * Binds this screen to its channel and sets the title. It returns false and closes the screen
	 * when the id points to a channel missing from the config.
	 */
	@Override
	protected boolean verificarAlarmeConfig(Config config)
	{
		boolean res = super.verificarAlarmeConfig(config);
		if (!res || config == null) return res;

		// channel ja definido? Usa-o para setar o this.idChannel
		if (this.channel != null) this.idChannel = this.channel.idChannel;

		// this.idChannel == 0? Entao eh a tela de criar novo
		if (this.idChannel == 0)
		{
			this.isDefault = false;
			super.setTitle(R.string.Nova_categoria);
		}
		else
		{
			this.channel = super.install.channels.getID(this.idChannel);
			if (this.channel == null)
			{
				this.log.write("ERRO: tela aberta, mas Channel nao existe no config! Fechando tudo");
				super.finish();
				this.cancelarActivity = true;
				return false;
			}

			this.isDefault = Math.abs(this.channel.idChannel) == super.install.channels.getMinId();

			String nome = this.channel.getNome();
			if (this.isDefault || nome == null) super.setTitle(R.string.Notificacao_padrao);
			else super.setTitle(super.getString(R.string.Editar_X, nome));
		}
		return true;
	}

	/**
	 * Saves channel.idChannel ahead of idChannel, so a channel created here is not created a second
	 * time when the screen is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		int idChannel = 0;
		if (this.channel != null) idChannel = this.channel.idChannel;
		else if (this.idChannel != 0) idChannel = this.idChannel;
		outState.putInt("ConfigChannelActivity.Channel", idChannel);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void refreshBlocos(Config config)
	{
		if (install == null)
			return;

		this.log.write("Iniciando revisao dos %d blocos da tela", this.blocosAdapter.getItemCount());
		this.blocosAdapter.iniciarRevisaoBlocos();

		this.refreshSomNotifBloco();
		// O som do channel do Android so existe a partir do Android 8
		if (Build.VERSION.SDK_INT >= 26) this.refreshNotifAndroid8Bloco();
		this.refreshAppBlocos(config);

		int[] res = this.blocosAdapter.finalizarRevisaoBlocos();
		this.log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)", res[0], res[1], res[2], res[3]);
	}

	abstract void refreshAppBlocos(Config config);

	private void refreshSomNotifBloco()
	{
		SomNotifBloco bloco = (SomNotifBloco)this.blocosAdapter.procurarBloco(SomNotifBloco.ID);

		if (bloco != null) this.blocosAdapter.refreshBloco(bloco);
		else this.blocosAdapter.adicionarBloco(new SomNotifBloco(this));
	}

	private void refreshNotifAndroid8Bloco()
	{
		NotifAndroid8Bloco bloco = (NotifAndroid8Bloco)this.blocosAdapter.procurarBloco(NotifAndroid8Bloco.ID);

		if (bloco != null) this.blocosAdapter.refreshBloco(bloco);
		else this.blocosAdapter.adicionarBloco(new NotifAndroid8Bloco(this));
	}

	/** Mostra (true) ou remove (false) o bloco de filtro de eventos */
	void refreshFiltroEventosBloco(boolean mostrar)
	{
		FiltroEventoBloco bloco = (FiltroEventoBloco)this.blocosAdapter.procurarBloco(BaseFiltroEventoBloco.ID);

		if (bloco != null)
		{
			if (mostrar) this.blocosAdapter.refreshBloco(bloco);
			else this.blocosAdapter.removerBloco(bloco);
		}
		else if (mostrar) this.blocosAdapter.adicionarBloco(new FiltroEventoBloco(this));
	}

	/** Mostra (true) ou remove (false) o bloco de filtro de restauros */
	void refreshFiltroRestaurosBloco(boolean mostrar)
	{
		FiltroRestauroBloco bloco = (FiltroRestauroBloco)this.blocosAdapter.procurarBloco(BaseFiltroRestauroBloco.ID);

		if (bloco != null)
		{
			if (mostrar) this.blocosAdapter.refreshBloco(bloco);
			else this.blocosAdapter.removerBloco(bloco);
		}
		else if (mostrar) this.blocosAdapter.adicionarBloco(new FiltroRestauroBloco(this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.item_refresh)
		{
			// Usuario clicou para atualizar, inicia a sincronizacao
			Config config = this.memoryStorage.getConfig();
			if (config != null) super.iniciarSincronizacao(config, true);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Filter and sound results. In each branch, a missing channel is created only after the value
	 * is known to differ. Cancelled results change nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		boolean trocouValor = false;
		// 2338: FiltroEventoBloco
		if (requestCode == 2338 && resultCode == Activity.RESULT_OK)
		{
			// No channel or no stored filter means all eight categories, 0xff.
			Integer filtroAtual = (this.channel != null ? this.channel.getFiltroEvento() : null);
			if (filtroAtual == null) filtroAtual = 0xff;
			int novoFiltro = data.getIntExtra("FiltrosActivity.Filtro", 0xff);
			if (filtroAtual != novoFiltro)
			{
				this.log.write("Usuario alterou FiltroEvento para %d, iniciando sincronizacao", novoFiltro);
				criarChannelSePrecisa();
				this.channel.setFiltroEvento(novoFiltro);
				trocouValor = true;
			}
		}

		// 2373: FiltroRestauroBloco
		else if (requestCode == 2373 && resultCode == Activity.RESULT_OK)
		{
			Integer filtroAtual = (this.channel != null ? this.channel.getFiltroRestauro() : null);
			if (filtroAtual == null) filtroAtual = 0xff;
			int novoFiltro = data.getIntExtra("FiltrosActivity.Filtro", 0xff);
			if (filtroAtual != novoFiltro)
			{
				this.log.write("Usuario alterou FiltroRestauro para %d, iniciando sincronizacao", novoFiltro);
				criarChannelSePrecisa();
				this.channel.setFiltroRestauro(novoFiltro);
				trocouValor = true;
			}
		}

		else if (requestCode == SomNotifBloco.CHANNEL_SOM_REQUEST_CODE && resultCode == Activity.RESULT_OK)
		{
			// A missing sound means "viaweb", the same default SomNotifBloco shows.
			String somAtual = (this.channel != null ? this.channel.getSomNotif() : null);
			if (somAtual == null) somAtual = "viaweb";
			String novoSom = data.getStringExtra("SomNotifActivity.Som");
			if (novoSom != null && !novoSom.equals(somAtual))
			{
				this.log.write("Usuario alterou SomNotif para %s, iniciando sincronizacao", novoSom);
				criarChannelSePrecisa();
				this.channel.setSomNotif(novoSom);
				recriarChannelAndroid8();
				trocouValor = true;
			}
		}

		// Obtem o config e se teve alterado os valores, reexibe os blocos mandando sincronizar as alteracoes
		if (trocouValor)
		{
			Config config = this.memoryStorage.getConfig();
			if (config != null)
			{
				this.refreshBlocos(config);
				super.iniciarSincronizacao(config, false);
			}
			else this.log.write("Trocou valores do Channel, mas ERRO config retornado pelo memoryStorage is null!!");
		}
	}

	/** Cria o channel se ainda nao existe, com o nome "sem nome" se nao e o channel default */
	private void criarChannelSePrecisa()
	{
		if (this.channel == null)
		{
			this.channel = super.install.channels.criarNovo();
			if (!this.isDefault) this.channel.setNome(super.getString(R.string.Sem_nome));
		}
	}

	/**
	 * The sound of an Android 8+ channel cannot change after it is created, so the old system
	 * channel is deleted and the channel is created again under a new id.
	 */
	private void recriarChannelAndroid8()
	{
		if (Build.VERSION.SDK_INT < 26)
			return;

		NotificationManager nm = (NotificationManager)super.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null)
		{
			this.log.write("Trocou som, mas ERRO NotificationManager is null!");
			return;
		}

		// A channel without an id has no system channel yet.
		String antigo = this.channel.getChannel();
		if (antigo != null) nm.deleteNotificationChannel(antigo);

		String novonome = super.install.user + new Random().nextLong();
		this.log.write("Recriando channel Android %s como %s", antigo == null ? "NULL" : antigo, novonome);
		this.channel.setChannel(novonome);

		NotificationChannel nchannel = this.channel.criarChannelAndroid8(super.install, super.getBaseContext());
		if (nchannel != null) nm.createNotificationChannel(nchannel);
	}
}
