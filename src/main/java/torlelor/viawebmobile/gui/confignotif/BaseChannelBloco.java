package torlelor.viawebmobile.gui.confignotif;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.ChannelData;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;

/**
 * List block for one channel of the installation, showing its name and sound. Clicking opens its
 * ConfigChannelActivity.
 */
abstract class BaseChannelBloco extends NomeAjudaBloco
{
	ChannelData channel;

	/** Channel padrao: o de menor id (em valor absoluto) */
	boolean isDefault;

	BaseChannelBloco(BaseInstallActivity activity, ChannelData channel)
	{
		// Channels keep the list order, always before the add block at 100.
		super(activity, activity.install.channels.indexOf(channel), "");
		this.channel = channel;
		refreshBloco();
	}

	@Override
	protected String getID()
	{
		return getID(channel);
	}

	/** The id follows the channel id, e.g. -2 gives "ConfigChannelBloco-2". */
	static String getID(ChannelData channel)
	{
		return "ConfigChannelBloco" + channel.idChannel;
	}

	@Override
	public boolean refreshBloco()
	{
		boolean mudou = false;
		BaseInstallActivity activity = (BaseInstallActivity)weakActivity.get();
		if (activity == null)
			return mudou;

		isDefault = Math.abs(channel.idChannel) == activity.install.channels.getMinId();

		// Same rule as EventoChannelBloco: no name or the default channel shows as the default
		// notification.
		String novoNome = channel.getNome();
		if (novoNome == null || isDefault)
			novoNome = activity.getString(R.string.Notificacao_padrao);
		if (!novoNome.equals(this.nome))
		{
			this.nome = novoNome;
			mudou = true;
		}

		// qual o som do channel? sem som configurado e o som do app
		String som = channel.getSomNotif();
		if (som == null)
			som = "viaweb";
		String novoAjuda1;
		try
		{
			novoAjuda1 = activity.getString(R.string.class.getField("_soundname_" + som).getInt(null));
		}
		catch (Exception e)
		{
			novoAjuda1 = som;
		}
		if (!novoAjuda1.equals(this.ajuda1))
		{
			this.ajuda1 = novoAjuda1;
			mudou = true;
		}

		return mudou;
	}

	@Override
	public boolean canMove()
	{
		return false;
	}

	@Override
	public void onClick(View v)
	{
		BaseInstallActivity activity = (BaseInstallActivity)weakActivity.get();
		if (activity == null)
			return;

		activity.log.write("Bloco de ConfigChannel-%d clicado, abrindo tela de Configurar Channel", channel.idChannel);
		Intent intent = new Intent(activity.getApplicationContext(), ConfigChannelActivity.class);
		intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
		intent.putExtra("ConfigChannelActivity.Channel", channel.idChannel);
		activity.startActivity(intent);
	}
}
