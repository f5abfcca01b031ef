package torlelor.viawebmobile.gui.confignotif;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.util.Random;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;

/**
 * Shows the sound the Android 8+ system channel really has, which the user can change in system
 * settings after the app created it.
 */
class NotifAndroid8Bloco extends NomeAjudaBloco implements PopupMenu.OnMenuItemClickListener
{
	/** Id desse bloco */
	final static String ID = "NotifAndroid8Bloco";

	/** Som atual configurado no channel do Android */
	private String som = null;

	/** Bloco criado */
	NotifAndroid8Bloco(BaseChannelActivity activity)
	{
		// cria bloco e ajusta
		super(activity, 30, activity.getString(R.string.Som_com_aplicativo_fechado));
		refreshBloco();
	}

	/** Retorna som do channel passado, nulo caso falhou tudo :( */
	private String getSomChannel(BaseChannelActivity activity, String channel)
	{
		// se nao e Android 8, nao quer nem tentar
		if (Build.VERSION.SDK_INT < 26)
			return null;

		// pegamos o notifcationmanager do Android
		android.app.NotificationManager nm = (android.app.NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel nc = (nm == null ? null : nm.getNotificationChannel(channel));
		Uri u = (nc == null ? null : nc.getSound());
		return (u == null ? null : u.getLastPathSegment());
	}

	/** Atualiza os titulos do bloco, retornando true se houve alguma mudanca */
	@Override
	public boolean refreshBloco()
	{
		// Below API 26, or once the activity is gone, this always returns false and the help text
		// stays as it was.
		boolean mudou = false;
		BaseChannelActivity activity = (BaseChannelActivity)weakActivity.get();
		if (activity != null)
		{
			// se nao e Android 8, esse bloco nem precisa ter atualizacao de titulo...
			if (Build.VERSION.SDK_INT >= 26)
			{
				// pegamos a configuracao do Android para esse channel
				String channel = (activity.channel == null ? null : activity.channel.getChannel());
				// The channel id falls back to install.user when the screen has no channel data.
				// onClick and onMenuItemClick use the same fallback and must stay in step.
				if (channel == null)
					channel = activity.install.user;

				// qual e o som atual que esta nessa configuracao do Android?
				String atual = getSomChannel(activity, channel);

				// mudou?
				if ((this.som == null && atual != null) || (this.som != null && !this.som.equals(atual)))
				{
					// salvamos o novo som que estava
					this.som = atual;
					mudou = true;

					// qual o nome tradutor desse som?
					try
					{
						// Looks up the R.string field "_soundname_" plus the sound. Any failure,
						// including a null sound, falls back to the generic Android sound label.
						this.ajuda1 = activity.getString(R.string.class.getField("_soundname_" + this.som).getInt(null));
					}
					catch (Exception e)
					{
						this.ajuda1 = activity.getString(R.string.Som_do_Android);
					}
				}
			}
		}
		return mudou;
	}

	/** Usuario clicou no bloco, abrimos a configuracao do Android para esse channel ou um menu de opcoes, depende */
	@Override
	public void onClick(View view)
	{
		BaseChannelActivity activity = (BaseChannelActivity)weakActivity.get();
		if (activity == null)
			return;

		// pegamos a configuracao do Android para esse channel pois queremos abrir a tela :)
		String channel = (activity.channel == null ? null : activity.channel.getChannel());
		if (channel == null)
			channel = activity.install.user;

		// vamos descobrir se o usuario alterou a configuracao via Android mesmo
		activity.log.write("Bloco de NotifAndroid8 %s clicado: vamos descobrir se o usuario alterou o som", channel);

		// ok, mas qual o som que ele "acha" que selecionou pra essa configuracao da notificacao?
		String somViaconfig = (activity.channel == null ? null : activity.channel.getSomNotif());
		if (somViaconfig == null)
			somViaconfig = "viaweb";

		// nome do som que achamos que estava na configuracao do Android
		String somViaconfigTxt;

		// traduz o som que achamos que a configuracao do Android estava
		try
		{
			somViaconfigTxt = activity.getString(R.string.class.getField("_soundname_" + somViaconfig).getInt(null));
		}
		catch (Exception ee)
		{
			somViaconfigTxt = somViaconfig;
		}

		// qual e o som atual que esta nessa configuracao do Android?
		String atual = getSomChannel(activity, channel);

		// assumimos que o som e igual a escolha do usuario na tela...
		if (somViaconfig.equals(atual))
		{
			// abrimos a configuracao do Android diretamente para esse channel
			activity.log.write("Som igual: abrimos a tela de configuracao do Android");
			abrirConfigAndroid8(activity, channel);
		}

		// caso o som da configuracao do Android seja diferente da escolha do usuario, fazemos um menu para aparecer opcoes...
		else
		{
			// log do som atual do Android (NULL se nao achou)
			activity.log.write("Som diferente (%s): abrimos menu com opcoes de abrir ou recriar", atual == null ? "NULL" : atual);

			// criamos popup menu
			popupMenu = new PopupMenu(activity, view, Gravity.NO_GRAVITY, R.attr.actionOverflowMenuStyle, 0);

			// montamos o menu com as opcoes de abrir ou recriar
			popupMenu.getMenu().add(1, 1, 0, activity.getString(R.string.Escolher_som_do_Android));
			// Item ids matter: id 1 opens system settings, and any other id recreates the channel
			// with the app sound.
			popupMenu.getMenu().add(1, 2, 0, somViaconfigTxt);
			popupMenu.setOnMenuItemClickListener(this);

			// mostra menu
			popupMenu.show();
		}
	}

	/** Popup menu que mostra as opcoes (nulo quando nao estiver em uso) */
	private PopupMenu popupMenu;

	/** Manejar clicks dos itens do menu */
	@Override
	public boolean onMenuItemClick(MenuItem menuItem)
	{
		// para o popup
		if (popupMenu != null)
		{
			// Cleared first so a later click builds a fresh popup.
			popupMenu.dismiss();
			popupMenu = null;
		}

		// se nao e Android 8, nao fazemos nada
		BaseChannelActivity activity = (BaseChannelActivity)weakActivity.get();
		if (activity == null)
			return false;
		else if (Build.VERSION.SDK_INT < 26)
			return false;

		// pegamos a configuracao do Android para esse channel pois queremos abrir a tela :)
		String channel = (activity.channel == null ? null : activity.channel.getChannel());
		if (channel == null)
			channel = activity.install.user;

		// vamos abrir a configuracao do Android pois ele escolheu o som do aparelho?
		if (menuItem.getItemId() == 1)
		{
			// log
			activity.log.write("Escolheu abrir %s: vamos la!", channel);

			// abrimos a configuracao do Android diretamente para esse channel
			abrirConfigAndroid8(activity, channel);
			return true;
		}

		// ok, pegamos o notifcationmanager do Android para podermos recriar o canal
		android.app.NotificationManager nm = (android.app.NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null)
		{
			// log
			activity.log.write("Escolheu som do app, mas ERRO NotificationManager is null!");
			return false;
		}

		// qual o novo canal que vamos criar?
		String novonome = activity.install.user + new Random().nextLong();

		// log
		activity.log.write("Escolheu som do app %s, recriando como %s!", channel, novonome);

		// destroi channel antigo e recria com um nome novo
		nm.deleteNotificationChannel(channel);

		// se precisa, criamos o channel
		if (activity.channel == null)
		{
			// criamos o channel se ainda nao existe
			activity.channel = activity.install.channels.criarNovo();

			// coloca o nome "sem nome" se nao e o channel default
			if (!activity.isDefault)
				activity.channel.setNome(activity.getString(R.string.Sem_nome));
		}

		// trocamos o nome/channel
		activity.channel.setChannel(novonome);

		// cria notifcation channel no android 8+
		NotificationChannel nchannel = activity.channel.criarChannelAndroid8(activity.install, activity.getBaseContext());
		// If criarChannelAndroid8 returns null, the new id is still stored, but no system channel
		// is created.
		if (nchannel != null)
			nm.createNotificationChannel(nchannel);

		// refresh bloco do som
		activity.blocosAdapter.refreshBloco(this);

		//tambem retornou true, beleza
		return true;
	}

	/** Abre a configuracao channel do Android nesse channel (nao faz nada em versoes < Android 8) */
	private void abrirConfigAndroid8(BaseChannelActivity activity, String channel)
	{
		// montamos a intent
		if (Build.VERSION.SDK_INT < 26)
			return;
		// ACTION_CHANNEL_NOTIFICATION_SETTINGS needs API 26, hence the guard above.
		Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
		intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel);

		// abrimos a tela pedida
		activity.startActivity(intent);
	}

	@Override
	protected String getID()
	{
		return ID;
	}
}
