/*
 * Block for taking ownership of the alarm after a manual cloud test. refreshBloco adds to the base
 * class result and disables the block with an explanation once the installation already has owner
 * permission. A click marks the block as processing, redraws it and starts waiting for the manual
 * cloud test. When the test succeeds, the owner-service permission is set on the installation's
 * settings object and a sync starts with the in-memory config.
 */
package torlelor.viawebmobile.gui.acesso;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.addalarme.BaseTesteCloudBloco;

class OwnerCloudBloco extends BaseTesteCloudBloco {

	static final String ID ="OwnerCloudBloco";

	@Override
	protected String getID() {
		return ID;
	}

	OwnerCloudBloco(SocialActivity act) {
		// The number 40 goes to the base block unchanged. The first refresh runs right away so the
		// initial state reflects ownership.
		super(act, 40, act.getString(R.string.Tornar_se_proprietario_do_alarme));
		refreshBloco();
	}

	@Override
	public boolean refreshBloco() {
		SocialActivity act = (SocialActivity) weakActivity.get();
		if(act == null) return false;

		boolean atualizar = super.refreshBloco();

		boolean owner = act.install.getPermissao(TipoPermissao.PROPRIETARIOS);

		// Enabled should be !owner, so equality means a state change. The help text changes
		// together with it: an "already owner" message when owner, cleared otherwise.
		if (enabled == owner) {
			enabled = !owner;
			ajuda1 = owner ? act.getString(R.string.Voce_ja_e_proprietario_do_alarme) : null;
			atualizar = true;
		}

		return atualizar;
	}

	@Override
	public void onClick(View view) {
		SocialActivity act = (SocialActivity) weakActivity.get();
		if (act == null) return;

		// While the spinner is running a test is already under way, so a second click is logged
		// and dropped.
		if (spinGirando){
			act.log.write("Bloco de OwnerCloud clicado, mas ainda processando");
			return;
		}

		act.log.write("Bloco de OwnerCloud clicado, iniciando espera do teste manual");
		// processando is set and the block redrawn before the wait starts, so the busy state shows
		// while the test runs.
		processando = true;
		act.blocosAdapter.refreshBloco(this);

		super.aguardarTesteManualCloud(act, act.install);
	}

	@Override
	public void onTesteCloudSuccess(String cloudServer) {
		// The base handler runs first, before this block clears its own processing flag.
		super.onTesteCloudSuccess(cloudServer);

		SocialActivity act = (SocialActivity) weakActivity.get();
		if (act == null) return;

		processando = false;

		Config config = act.memoryStorage.getConfig();

		// Without an in-memory config the permission is not written and no sync starts. The flag
		// is already cleared, so the block can be clicked again.
		if (config == null) {
			act.log.write("Cloud validado OK, mas ERRO config retornado pelo memoryStorage is null!!");
			return;
		}
		act.log.write("Cloud %s validado ok, setando owner na nuvem", cloudServer);

		act.install.obterCriarDiversos().setPermissoes(TipoPermissao.PROPRIETARIO_SERVICE);

		// The permission is written to the installation before the sync, so the change goes out
		// with that sync.
		act.iniciarSincronizacao(config, false);

	}

	@Override
	public boolean canMove() {
		//Nao deixar mover este bloco
		return false;
	}
}
