package torlelor.viawebmobile.gui.confignotif;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.SwitchAjudaBloco;

/** Bloco que mostra se devemos notificar as falhas de comunicacao */
class NotifOnOffBloco extends SwitchAjudaBloco
{
	/** Id desse bloco */
	final static String ID = "NotifOnOffBloco";

	/** Bloco criado */
	NotifOnOffBloco(ConfigChannelActivity activity)
	{
		// cria bloco e ajusta
		super(activity, 70, activity.getString(R.string.Notificar_falhas_de_comunicacao));
		// A null value, or a missing channel, shows the switch off.
		Boolean onOff = (activity.channel == null ? null : activity.channel.getNotifOnOffline());

		// atualiza valor inicial do switch
		super.mostrarSwitch = true;
		super.checked = (onOff != null && onOff);
	}

	@Override
	public boolean refreshBloco()
	{
		// retornamos se teve mudanca de ajuda ou switch
		boolean hatUpdate = false;
		ConfigChannelActivity activity = (ConfigChannelActivity)weakActivity.get();
		if (activity == null)
			return hatUpdate;

		// atualiza valor do switch
		Boolean onOff = (activity.channel == null ? null : activity.channel.getNotifOnOffline());
		// Flags a change only when the switch differs from the stored value.
		hatUpdate |= (this.checked != (onOff != null && onOff));
		this.checked = (onOff != null && onOff);

		// retorna se houve alguma mudanca
		return hatUpdate;
	}

	@Override
	public void onClick(View view)
	{
		ConfigChannelActivity activity = (ConfigChannelActivity)weakActivity.get();
		if (activity == null)
			return;

		// varremos se mudou alguma coisa, pra nao gravar se nao houve mudanca
		Boolean onOff = (activity.channel == null ? null : activity.channel.getNotifOnOffline());
		// If checked already equals the stored value, nothing is written and no sync starts.
		if (this.checked == (onOff != null && onOff))
			return;

		// log
		activity.log.write("Bloco de NotifOnOff clicado, switch %s", this.checked ? "ligado" : "desligado");

		// se precisa, criamos o channel
		if (activity.channel == null)
		{
			// criamos o channel se ainda nao existe
			activity.channel = activity.install.channels.criarNovo();

			// coloca o nome "sem nome" se nao e o channel default
			if (!activity.isDefault)
				activity.channel.setNome(activity.getString(R.string.Sem_nome));
		}

		// salvamos o resultado do bloco
		activity.channel.setNotifOnOffline(this.checked);

		// refresh desse bloco
		activity.blocosAdapter.refreshBloco(this);

		// iniciamos a sincronizacao com o novo valor
		Config config = activity.memoryStorage.getConfig();
		// The value is already saved on the channel; only the sync is skipped when config is null.
		if (config != null)
			activity.iniciarSincronizacao(config, false);
		else
			activity.log.write("Trocou notifOnOff, mas ERRO config retornado pelo memoryStorage is null!!");
	}

	@Override
	protected String getID()
	{
		return ID;
	}
}
