package torlelor.viawebmobile.gui.confignotif;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.ChannelData;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;

class SomNotifBloco extends NomeAjudaBloco
{
	/** Id desse bloco */
	final static String ID = "SomNotifBloco";

	/** Codigo da requisicao para startActivityForResult da SomNotifActivity */
	final static int CHANNEL_SOM_REQUEST_CODE = 2766;

	/** Som que estava configurado no channel (para ver se mudou) */
	private String som = "";

	/** Bloco criado */
	SomNotifBloco(BaseChannelActivity activity)
	{
		// cria bloco e ajusta
		super(activity, 20, activity.getString(R.string.Som_da_notificacao));
		refreshBloco();
	}

	/** Atualiza os titulos do bloco, retornando true se houve alguma mudanca */
	@Override
	public boolean refreshBloco()
	{
		boolean mudou = false;
		BaseChannelActivity activity = (BaseChannelActivity)weakActivity.get();
		if (activity != null)
		{
			// qual o som configurado no channel?
			String sonNotif = (activity.channel == null ? null : activity.channel.getSomNotif());
			// A missing sound means "viaweb"; onClick uses the same default.
			if (sonNotif == null)
				sonNotif = "viaweb";

			// o som precisa de licenca Plus que o usuario nao tem?
			boolean precisa = ChannelData.precisaLicencaPlus(sonNotif) && !activity.install.temLicencaPlus();

			// status da ajuda diferente do necessario?
			if ((ajuda2 != null) != precisa)
			{
				ajuda2 = (precisa ? activity.getString(R.string.Exclusivo_para_assinantes_Plus) : null);
				mudou = true;
				// The Plus check runs before the sound check, which refills ajuda1
				// right after it is cleared here.
				ajuda1 = null;
			}

			// mudou de som na tela de configuracao?
			if (!this.som.equals(sonNotif) || ajuda1 == null)
			{
				this.som = sonNotif;
				mudou = true;

				// qual o nome tradutor desse som?
				try
				{
					// If no "_soundname_" resource exists, the raw sound name is shown.
					ajuda1 = activity.getString(R.string.class.getField("_soundname_" + som).getInt(null));
				}
				catch (Exception e)
				{
					ajuda1 = sonNotif;
				}
			}
		}
		return mudou;
	}

	@Override
	public void onClick(View view)
	{
		BaseChannelActivity activity = (BaseChannelActivity)weakActivity.get();
		if (activity == null)
			return;

		// abrimos a janela de todos os sons
		activity.log.write("Bloco de SomNotif clicado, abrindo tela para escolher som");
		Intent proximaTela = new Intent(activity.getApplicationContext(), SomNotifActivity.class);
		String sonNotif = (activity.channel == null ? null : activity.channel.getSomNotif());
		if (sonNotif == null)
			sonNotif = "viaweb";
		proximaTela.putExtra("SomNotifActivity.Som", sonNotif);
		activity.startActivityForResult(proximaTela, CHANNEL_SOM_REQUEST_CODE);
	}

	@Override
	protected String getID()
	{
		return ID;
	}
}
