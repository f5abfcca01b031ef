/*
 * Home-screen block that shows the cloud sync state and starts a sync on tap. It caches internet
 * availability in enabled, ConfigSync's deuProblema flag, and the syncing state in spinGirando.
 * refreshBloco compares these with live values and updates the icon or title only when one has
 * changed.
 */
package torlelor.viawebmobile.gui.inicio;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.ConfigSync;
import torlelor.viawebmobile.gui.bloco.SpinIconeBloco;

class SyncBloco extends SpinIconeBloco
{
	static final String ID = "SyncBloco";

	private ConfigSync configSync;
	private boolean deuProblema;

	/**
	 * Delegates so that the syncing and internet states are read once and used for both the title
	 * and the icon.
	 */
	SyncBloco(BaseInicioActivity activity, ConfigSync configSync)
	{
		this(activity, configSync, configSync.estaSincronizando(), activity.reachability.temConexaoInternet());
	}

	private SyncBloco(BaseInicioActivity activity, ConfigSync configSync, boolean sincronizando, boolean temInternet)
	{
		super(activity, 100,
		      activity.getString(sincronizando ? R.string.Sincronizando : R.string.Sincronizar_com_a_nuvem));

		// No internet takes precedence over a sync problem: online with deuProblema true gives the
		// problem icon, while offline gives the no-sync icon whatever deuProblema is.
		icone = temInternet && !configSync.deuProblema ? R.drawable.ic_bloco_sync :
				!temInternet ? R.drawable.ic_bloco_naosync : R.drawable.ic_bloco_syncprobl;

		this.configSync = configSync;
		this.deuProblema = configSync.deuProblema;
		spinGirando = sincronizando;
		// The block is enabled only with internet.
		enabled = temInternet;
	}

	@Override
	public boolean refreshBloco()
	{
		BaseInicioActivity activity = (BaseInicioActivity)weakActivity.get();
		if (activity == null)
			return false;

		boolean atualizado = false;

		boolean temInternet = activity.reachability.temConexaoInternet();
		// The icon is recomputed only when connectivity or the problem flag has changed since the
		// last refresh.
		if (enabled != temInternet || deuProblema != configSync.deuProblema)
		{
			enabled = temInternet;
			deuProblema = configSync.deuProblema;
			icone = temInternet && !deuProblema ? R.drawable.ic_bloco_sync :
					!temInternet ? R.drawable.ic_bloco_naosync : R.drawable.ic_bloco_syncprobl;
			atualizado = true;
		}

		boolean sincronizando = configSync.estaSincronizando();
		if (spinGirando != sincronizando)
		{
			spinGirando = sincronizando;
			nome = activity.getString(sincronizando ? R.string.Sincronizando : R.string.Sincronizar_com_a_nuvem);
			atualizado = true;
		}

		return atualizado;
	}

	@Override
	public void onClick(View v)
	{
		BaseInicioActivity activity = (BaseInicioActivity)weakActivity.get();
		if (activity == null)
			return;

		// Taps while a sync is running are ignored.
		if (spinGirando)
		{
			activity.log.write("Bloco de sync clicado, mas ainda sincronizando");
			return;
		}

		Config config = activity.memoryStorage.getConfig();
		if (config == null)
			return;

		activity.log.write("Bloco de sync clicado, iniciando nova sincronizacao");

		// Cleared before starting so the icon leaves the problem state; the blocks are refreshed
		// only when iniciarSincronizacao returns true.
		configSync.deuProblema = false;
		if (activity.iniciarSincronizacao(config, true))
			activity.refreshBlocos(config);
	}

	@Override
	protected String getID()
	{
		return ID;
	}
}
