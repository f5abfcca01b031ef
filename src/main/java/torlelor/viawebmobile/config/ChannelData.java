/*
 * Holds one notification channel's settings for an installation, flags edits through setAlterado,
 * converts to and from JsonObject, and builds the matching Android 8+ NotificationChannel. Values
 * arrive by loadJSON, which assigns them directly, or by reloadJSON, which goes through the
 * setters so differences are flagged; they leave by gerarJSON. Sound names are checked against
 * three sorted tables by binary search. criarChannelAndroid8 uses the free table to fall back to
 * "viaweb" when a premium sound lacks the plus license, and it may assign and store a channel id
 * the first time it runs.
 */
package torlelor.viawebmobile.config;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.util.Random;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.JsonObject;

public class ChannelData extends BaseData implements IFactoryData<ChannelData>
{
	/**
	 * Must stay sorted in String.compareTo order because precisaLicencaPlus binary-searches it;
	 * any sound listed here never needs the plus license.
	 */
	private static final String[] sonsFree = new String[] {
		"air_horn",
		"car_alarm",
		"computer_magic",
		"cop_car_siren",
		"default",
		"not_sound",
		"radio_interruption",
		"strange_noise",
		"ting",
		"viaweb",
		"woop_woop",
		"zen_temple_bell"
	};

	/**
	 * Sorted for the binary search in isSomMeioLongo.
	 */
	private static final String[] sonsMeioLongos = new String[] {
		"strange_noise",
		"viaweb_start"
	};

	/**
	 * Sorted for the binary search in isSomLongo; a name inserted out of order can be missed by
	 * the lookup.
	 */
	private static final String[] sonsLongos = new String[] {
		"ambulancia",
		"bombeiros",
		"car_fired",
		"emergencia",
		"nuclear",
		"submarino"
	};

	/**
	 * Key of this record, also returned by getID and written to JSON as idChannel.
	 */
	public int idChannel;
	private String nome;
	/**
	 * Android channel id, separate from nome, which is the user-visible name; while null or empty,
	 * criarChannelAndroid8 generates one.
	 */
	private String channel;
	private Integer filtroEvento;
	private Integer filtroRestauro;
	/**
	 * Raw resource name of the sound; criarChannelAndroid8 treats the values "default" and
	 * "not_sound" specially.
	 */
	private String somNotif;
	private Boolean bloqueado;
	private Boolean notifOnOffline;
	private Integer particoesFiltro;
	private Boolean vibrarNotif;

	public String getNome()
	{
		return nome;
	}

	public void setNome(String value)
	{
		// Null-aware comparison, so setAlterado is raised only on a real change: null to null or
		// an equal string leaves the flag alone, while a value replaced by null does count. Every
		// setter below follows the same pattern.
		if ((nome == null && value != null) || (nome != null && !nome.equals(value)))
		{
			nome = value;
			setAlterado(true);
		}
	}

	public String getChannel()
	{
		return channel;
	}

	public void setChannel(String value)
	{
		if ((channel == null && value != null) || (channel != null && !channel.equals(value)))
		{
			channel = value;
			setAlterado(true);
		}
	}

	public Integer getFiltroEvento()
	{
		return filtroEvento;
	}

	public void setFiltroEvento(Integer value)
	{
		if ((filtroEvento == null && value != null) || (filtroEvento != null && !filtroEvento.equals(value)))
		{
			filtroEvento = value;
			setAlterado(true);
		}
	}

	public Integer getFiltroRestauro()
	{
		return filtroRestauro;
	}

	public void setFiltroRestauro(Integer value)
	{
		if ((filtroRestauro == null && value != null) || (filtroRestauro != null && !filtroRestauro.equals(value)))
		{
			filtroRestauro = value;
			setAlterado(true);
		}
	}

	public String getSomNotif()
	{
		return somNotif;
	}

	public void setSomNotif(String value)
	{
		if ((somNotif == null && value != null) || (somNotif != null && !somNotif.equals(value)))
		{
			somNotif = value;
			setAlterado(true);
		}
	}

	public Boolean getBloqueado()
	{
		return bloqueado;
	}

	public void setBloqueado(Boolean value)
	{
		if ((bloqueado == null && value != null) || (bloqueado != null && !bloqueado.equals(value)))
		{
			bloqueado = value;
			setAlterado(true);
		}
	}

	public Boolean getNotifOnOffline()
	{
		return notifOnOffline;
	}

	public void setNotifOnOffline(Boolean value)
	{
		if ((notifOnOffline == null && value != null) || (notifOnOffline != null && !notifOnOffline.equals(value)))
		{
			notifOnOffline = value;
			setAlterado(true);
		}
	}

	public Integer getParticoesFiltro()
	{
		return particoesFiltro;
	}

	public void setParticoesFiltro(Integer value)
	{
		if ((particoesFiltro == null && value != null) || (particoesFiltro != null && !particoesFiltro.equals(value)))
		{
			particoesFiltro = value;
			setAlterado(true);
		}
	}

	public Boolean getVibrarNotif()
	{
		return vibrarNotif;
	}

	public void setVibrarNotif(Boolean value)
	{
		if ((vibrarNotif == null && value != null) || (vibrarNotif != null && !vibrarNotif.equals(value)))
		{
			vibrarNotif = value;
			setAlterado(true);
		}
	}

	/**
	 * Package-private: the new record shares the syncPendente handed to BaseData.
	 */
	ChannelData(int idChannel, SyncPendente syncPendente)
	{
		super(syncPendente);
		this.idChannel = idChannel;
	}

	//region IFactoryData

	@Override
	public ChannelData create(int idChannel)
	{
		// Factory method: the new record shares this one's syncPendente, and its fields stay null
		// until loaded.
		return new ChannelData(idChannel, syncPendente);
	}

	@Override
	int getID()
	{
		return idChannel;
	}

	@Override
	void setID(int id)
	{
		idChannel = id;
	}

	//endregion

	//region JSON

	@Override
	void loadJSON(JsonObject json, InstalacaoData inst, Log log)
	{
		// Assigns fields directly, bypassing the setters, so a plain load does not mark the record
		// as changed; missing keys become null.
		nome = json.getString("nome");
		channel = json.getString("channel");
		filtroEvento = json.getInteger("filtroEvento");
		filtroRestauro = json.getInteger("filtroRestauro");
		somNotif = json.getString("somNotif");
		bloqueado = json.getBoolean("bloqueado");
		notifOnOffline = json.getBoolean("notifOnOffline");
		particoesFiltro = json.getInteger("particoesFiltro");
		vibrarNotif = json.getBoolean("vibrarNotif");

		super.loadJSON(json, inst, log);
	}

	@Override
	boolean equalsJSON(JsonObject json)
	{
		// Matches by id only; a JSON without idChannel never matches.
		Integer id = json.getInteger("idChannel");
		return id != null && id == idChannel;
	}

	@Override
	void reloadJSON(JsonObject json, InstalacaoData inst, Log log, boolean force)
	{
		// Goes through the setters so differences are flagged. Without force, keys absent from
		// json keep their current value; with force, absent keys or a null json reset the field to
		// null.
		String nome = (json == null ? null : json.getString("nome"));
		if (force || nome != null)
			setNome(nome);

		String channel = (json == null ? null : json.getString("channel"));
		if (force || channel != null)
			setChannel(channel);

		Integer filtroEvento = (json == null ? null : json.getInteger("filtroEvento"));
		if (force || filtroEvento != null)
			setFiltroEvento(filtroEvento);

		Integer filtroRestauro = (json == null ? null : json.getInteger("filtroRestauro"));
		if (force || filtroRestauro != null)
			setFiltroRestauro(filtroRestauro);

		String somNotif = (json == null ? null : json.getString("somNotif"));
		if (force || somNotif != null)
			setSomNotif(somNotif);

		Boolean bloqueado = (json == null ? null : json.getBoolean("bloqueado"));
		if (force || bloqueado != null)
			setBloqueado(bloqueado);

		Boolean notifOnOffline = (json == null ? null : json.getBoolean("notifOnOffline"));
		if (force || notifOnOffline != null)
			setNotifOnOffline(notifOnOffline);

		Integer particoesFiltro = (json == null ? null : json.getInteger("particoesFiltro"));
		if (force || particoesFiltro != null)
			setParticoesFiltro(particoesFiltro);

		Boolean vibrarNotif = (json == null ? null : json.getBoolean("vibrarNotif"));
		if (force || vibrarNotif != null)
			setVibrarNotif(vibrarNotif);

		super.reloadJSON(json, inst, log, force);
	}

	@Override
	JsonObject gerarJSON(IJsonData.SalvarPara dest, Log log)
	{
		// The base class can decline to emit this record by returning null, which is passed
		// straight through.
		JsonObject json = super.gerarJSON(dest, log);
		if (json == null)
			return null;

		json.put("idChannel", idChannel);
		json.put("nome", nome);
		json.put("channel", channel);
		json.put("filtroEvento", filtroEvento);
		json.put("filtroRestauro", filtroRestauro);
		json.put("somNotif", somNotif);
		json.put("bloqueado", bloqueado);
		json.put("notifOnOffline", notifOnOffline);
		json.put("particoesFiltro", particoesFiltro);
		json.put("vibrarNotif", vibrarNotif);
		return json;
	}

	//endregion

	//region Outros

	public static boolean precisaLicencaPlus(String som)
	{
		//busca binaria
		for (int first = 0, last = sonsFree.length - 1; last >= first; )
		{
			// Binary search; for "ting", meio=5 lands on "not_sound", which sorts lower, so first
			// becomes 6; then meio=8 hits "ting" and the method returns false. som must not be
			// null, since compareTo would throw.
			int meio = (first + last) / 2;
			int c = sonsFree[meio].compareTo(som);
			if (c == 0)
				return false;
			else if (c < 0)
				first = meio + 1;
			else
				last = meio - 1;
		}

		// Any name not in sonsFree, including unknown ones, is treated as premium.
		return true;
	}

	public static boolean isSomMeioLongo(String som)
	{
		//busca binaria
		for (int first = 0, last = sonsMeioLongos.length - 1; last >= first; )
		{
			int meio = (first + last) / 2;
			int c = sonsMeioLongos[meio].compareTo(som);
			if (c == 0)
				return true;
			else if (c < 0)
				first = meio + 1;
			else
				last = meio - 1;
		}

		return false;
	}

	public static boolean isSomLongo(String som)
	{
		//busca binaria
		for (int first = 0, last = sonsLongos.length - 1; last >= first; )
		{
			int meio = (first + last) / 2;
			int c = sonsLongos[meio].compareTo(som);
			if (c == 0)
				return true;
			else if (c < 0)
				first = meio + 1;
			else
				last = meio - 1;
		}

		return false;
	}

	public NotificationChannel criarChannelAndroid8(InstalacaoData inst, Context context)
	{
		//channels so existem a partir do Android 8
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return null;

		// An empty id is filled in once through setChannel, which flags the record so the
		// generated id gets saved. A named channel gets user plus a random long (user "abc" and 42
		// give "abc42"; the long may be negative), an unnamed one reuses the plain user.
		if (channel == null || channel.equals(""))
		{
			//sem id de channel: gera um a partir do user
			if (nome != null && !nome.equals(""))
				setChannel(inst.user + new Random().nextLong());
			else
				setChannel(inst.user);
		}

		// Unnamed channels show the localized default notification title.
		String channelName = ((nome != null && !nome.equals("")) ? nome : context.getString(R.string.Notificacao_padrao));

		// Only the exact value "not_sound" disables sound; null still counts as having sound.
		boolean temSom = !(somNotif != null && somNotif.equals("not_sound"));

		// The local shadows the field, so this.channel supplies the id; silent channels get
		// IMPORTANCE_LOW and no sound is set on them.
		NotificationChannel channel = new NotificationChannel(this.channel,
				channelName,
				(temSom ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW));
		// Groups the channel under the installation's user.
		channel.setGroup(inst.user);

		if (temSom)
		{
			AudioAttributes attributes =
					new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
							.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
							.build();

			// "default" maps to the system's default notification ringtone rather than a bundled
			// file.
			if (somNotif != null && somNotif.equals("default"))
				channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);
			else
			{
				// A null sound, or a premium one without the plus license, falls back to the
				// bundled "viaweb" sound.
				String somSelecionado = somNotif;

				//som premium só funciona com licenca plus
				if (somSelecionado == null || (precisaLicencaPlus(somSelecionado) && !inst.temLicencaPlus()))
					somSelecionado = "viaweb";

				channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + somSelecionado), attributes);
			}
		}

		return channel;
	}

	//endregion
}
