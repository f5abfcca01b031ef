/*
 * Builds the home screen's block list from the loaded config. It shows a login block only while no
 * social id is set, one block per configured alarm, an add-alarm block and an about block. The
 * login and about blocks are looked up by ID before being added, so repeated refreshes do not
 * duplicate them. Local discovery results and pull-to-refresh feed back into the per-alarm blocks.
 */
package torlelor.viawebmobile.gui.inicio;

import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.direct.EquipamentoData;
import torlelor.viawebmobile.service.LoginSocialManager;

public class InicioActivity extends BaseInicioActivity
{
	@Override
	void refreshAppBlocos(Config config)
	{
		// A null social id means no user is logged in, so the login block is requested.
		refreshLoginBloco(LoginSocialManager.idSocial == null);

		for (InstalacaoData alarme : config.alarmes.values())
			super.refreshAlarmeBloco(alarme);

		super.refreshAddAlarmeBloco(true);

		criarSobreBloco();
	}

	/**
	 * Keeps the login block in step with b: an existing block is removed when b is false, a new
	 * one is added when b is true and none exists, and the other two cases change nothing.
	 */
	private void refreshLoginBloco(boolean b)
	{
		LoginBloco bloco = (LoginBloco)blocosAdapter.procurarBloco(LoginBloco.ID);

		if (bloco != null)
		{
			if (!b)
			{
				blocosAdapter.removerBloco(bloco);
			}
		}
		else if (b)
		{
			blocosAdapter.adicionarBloco(new LoginBloco(this));
		}
	}

	private void criarSobreBloco()
	{
		// Added only once; later refreshes find it by ID and skip it.
		if (blocosAdapter.procurarBloco(SobreAppBloco.ID) == null)
			blocosAdapter.adicionarBloco(new SobreAppBloco(this));
	}

	@Override
	public void onDiscoveryFind(EquipamentoData eq)
	{
		super.onDiscoveryFind(eq);

		Config cfg = memoryStorage.getConfig();
		// Without a loaded config, only the base handling runs for the discovered device.
		if (cfg == null)
			return;

		// Alarms are keyed by serial number, so only a device matching a configured alarm redraws
		// that alarm's block.
		InstalacaoData alarme = cfg.alarmes.get(eq.numSerie);
		if (alarme != null)
			super.refreshAlarmeBloco(alarme);
	}

	@Override
	public void onRefresh()
	{
		super.onRefresh();

		// Local discovery is restarted only on Wi-Fi.
		if (reachability.temConexaoWifi())
			super.iniciarDirectDiscovery(true);
	}
}
