package torlelor.viawebmobile.gui.confignotif;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

/** Nome do channel; so aparece para os channels que nao sao o padrao */
class ChannelNomeBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback
{
	static final String ID = "ChannelNomeBloco";

	private AlertaDialog alertaDialog;

	ChannelNomeBloco(ConfigChannelActivity activity)
	{
		super(activity, 10, activity.getString(R.string.Nome_da_categoria));
		refreshBloco();
		alertaDialog = (AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag("ChannelNomeBloco.nomeAlerta");
		if (alertaDialog != null) alertaDialog.setCallback(this);
	}

	@Override
	public boolean refreshBloco()
	{
		ConfigChannelActivity activity = (ConfigChannelActivity)weakActivity.get();
		if (activity == null) return false;
		String novoNome = (activity.channel != null) ? activity.channel.getNome() : null;
		// A channel not created yet gets "Sem_nome" when it is created, so that is shown.
		if (novoNome == null) novoNome = activity.getString(R.string.Sem_nome);
		boolean retorno = !novoNome.equals(ajuda1);
		ajuda1 = novoNome;
		return retorno;
	}

	@Override
	public void onClick(View view)
	{
		ConfigChannelActivity activity = (ConfigChannelActivity)weakActivity.get();
		if (activity == null) return;
		activity.log.write("Bloco de ChannelNome clicado, abrindo dialog para digitar novo nome");

		if (alertaDialog == null) {
			alertaDialog = new AlertaDialog();
			alertaDialog.setMensagem(activity.getString(R.string.Nome_da_categoria))
					.setBotaoOK(R.string.OK).setBotaoCancel(R.string.Cancelar).setMaxLength(18);
		}

		alertaDialog.setEditTextText((activity.channel != null ? activity.channel.getNome() : null))
				.setCallback(this)
				.show(activity.getSupportFragmentManager(), "ChannelNomeBloco.nomeAlerta");
	}

	@Override
	public void onAlertaClick(boolean ok)
	{
		//Se cancelou o dialog ou o texto esta' null, retorna
		if (!ok) return;
		final String novoNomeChannel = alertaDialog != null ? alertaDialog.editTextText : null;
		if (novoNomeChannel == null) return;
		ConfigChannelActivity activity = (ConfigChannelActivity)weakActivity.get();
		if (activity == null) return;

		activity.log.write("Usuario renomeou channel para %s, iniciando sincronizacao", novoNomeChannel);
		if (activity.channel == null) activity.channel = activity.install.channels.criarNovo();
		// Only the default channel may have an empty name, so empty text becomes "Sem_nome".
		activity.channel.setNome((novoNomeChannel.equals("") ? activity.getString(R.string.Sem_nome) : novoNomeChannel));

		//Atualiza GUI e inicia sincronizacao novamente
		activity.blocosAdapter.refreshBloco(this);
		Config config = activity.memoryStorage.getConfig();
		if (config != null) {
			activity.iniciarSincronizacao(config, false);
		} else {
			activity.log.write("Trocou nome channel, mas ERRO config retornado pelo memoryStorage is null!!");
		}
	}

	@Override
	protected String getID() { return ID; }
}
