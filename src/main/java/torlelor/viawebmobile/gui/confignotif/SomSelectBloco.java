package torlelor.viawebmobile.gui.confignotif;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.ChannelData;
import torlelor.viawebmobile.gui.bloco.CheckboxAjudaBloco;

/**
 * One checkbox row per sound. Its id, "SomSelectBloco-" plus the sound, keeps one block per sound.
 */
class SomSelectBloco extends CheckboxAjudaBloco
{
	/** O som e o nome de resource ID dele (usado para montagem do ID do bloco tambem) */
	private String som;

	SomSelectBloco(BaseSomNotifActivity activity, int position, String som)
	{
		// cria bloco e ajusta
		super(activity, position, "");
		this.som = som;

		// qual o nome tradutor desse som?
		try
		{
			// If no "_soundname_" resource exists, the raw sound name is shown.
			this.nome = activity.getString(R.string.class.getField("_soundname_" + this.som).getInt(null));
		}
		catch (Exception e)
		{
			this.nome = this.som;
		}

		// qual e o tamanho do som?
		if (ChannelData.isSomMeioLongo(this.som))
			this.ajuda1 = activity.getString(R.string.Som_um_pouco_mais_longo);
		else if (ChannelData.isSomLongo(this.som))
			this.ajuda1 = activity.getString(R.string.Som_muito_longo);
		else
			this.ajuda1 = null;

		// mostramos o checkbox e checkamos se esse e o som selecionado atual
		this.mostrarCheckbox = true;
		// som must be non-null. A null somSelecionado leaves every row unchecked.
		this.checked = som.equals(activity.somSelecionado);
	}

	@Override
	protected String getID()
	{
		return getID(this.som);
	}

	public static String getID(String som)
	{
		// usado para recuperar esse bloco
		return "SomSelectBloco-" + som;
	}

	/** Atualiza os titulos do bloco, retornando true se houve alguma mudanca */
	@Override
	public boolean refreshBloco()
	{
		boolean hatUpdate = false;
		BaseSomNotifActivity activity = (BaseSomNotifActivity)weakActivity.get();
		if (activity != null)
		{
			// atualiza checked baseado em som selecionado
			boolean sel = this.som.equals(activity.somSelecionado);
			hatUpdate = (sel != this.checked);
			this.checked = sel;
		}
		return hatUpdate;
	}

	@Override
	public void onClick(View view)
	{
		BaseSomNotifActivity activity = (BaseSomNotifActivity)weakActivity.get();
		if (activity == null)
			return;

		// falamos que escolheram outro som e guardamos para possivelmente retornar pela activity
		activity.log.write("Bloco de SomNotif-%s selecionado", this.som);
		// The selection lives in the activity. refreshBlocos then rechecks every row, so only this
		// one stays checked.
		activity.somSelecionado = this.som;

		// toca um som
		if (activity.somPlayer != null)
			activity.somPlayer.tocarSom(this.som, activity.getBaseContext());

		// atualiza os blocos da tela
		activity.refreshBlocos();
	}
}
