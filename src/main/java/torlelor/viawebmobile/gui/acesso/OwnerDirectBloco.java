/*
 * Block for taking ownership through a direct local connection to the alarm. refreshBloco looks up
 * the alarm's equipment by the installation's user key among locally discovered equipment. It
 * enables the block only when that equipment was found and the user is not yet owner, and shows
 * help text for each case. A click requests the admin key through the base class. On success the
 * direct Wi-Fi data and key are stored, the owner-service permission is set and a sync starts.
 */
package torlelor.viawebmobile.gui.acesso;

import android.view.View;

import java.util.Map;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.direct.AuthNumData;
import torlelor.viawebmobile.direct.EquipamentoData;
import torlelor.viawebmobile.gui.addalarme.BaseChaveDirectBloco;

class OwnerDirectBloco extends BaseChaveDirectBloco {

	static final String ID ="OwnerDirectBloco";

	@Override
	protected String getID() {
		return ID;
	}

	OwnerDirectBloco(SocialActivity act) {
		super(act, 40, act.getString(R.string.Tornar_se_proprietario_do_alarme), act.install.user);
		refreshBloco();
	}

	@Override
	public boolean refreshBloco() {
		SocialActivity act = (SocialActivity) weakActivity.get();
		if (act == null) return false;

		boolean atualizar = super.refreshBloco();

		Map<String, EquipamentoData> equipamentos = act.listarEquipamentosDescobertos();
		// The equipment field is refreshed every time, so it goes back to null when the alarm
		// drops off the local discovery list. onChaveAdminSuccess depends on that field.
		equipamento = equipamentos == null ? null : equipamentos.get(act.install.user);

		boolean equipamentoDescoberto = (equipamento != null);
		boolean owner = act.install.getPermissao(TipoPermissao.PROPRIETARIOS);

		boolean habilitado = equipamentoDescoberto && !owner;

		if (enabled != habilitado) {
			enabled = habilitado;
			atualizar = true;
		}

		// Help text follows three cases: not discovered gives "connect to the same local network",
		// discovered and owner gives "already owner", and discovered but not owner gives no help
		// text.
		String novaAjuda1 = null;

		if (equipamentoDescoberto) {
			if (owner) novaAjuda1 = act.getString(R.string.Voce_ja_e_proprietario_do_alarme);
		} else {
			novaAjuda1 = act.getString(R.string.Conecte_se_a_mesma_rede_local_do_alarme);
		}

		// The null-safe comparison only marks a redraw when the text really changes, including
		// going from some text to none.
		if (((novaAjuda1 == null) && (ajuda1 != null)) || ((novaAjuda1 != null) && !novaAjuda1.equals(ajuda1))) {
			ajuda1 = novaAjuda1;
			atualizar = true;
		}

		return atualizar;
	}

	@Override
	public void onClick(View view){
		super.iniciarGetChave(R.string.Para_tornar_se_proprietario_ative_primeiro_o_cadastro_automatico_funcao_571);
	}

	@Override
	public void onChaveAdminSuccess(byte[] chaveAcesso, AuthNumData authNum){
		super.onChaveAdminSuccess(chaveAcesso, authNum);

		SocialActivity act = (SocialActivity) weakActivity.get();
		// If the equipment vanished between the click and the key reply, nothing is saved, because
		// the stored data needs its serial number and details.
		if (act == null || equipamento == null) return;

		processando = false;

		Config config = act.memoryStorage.getConfig();

		if (config == null) {
			act.log.write("Tornou-se owner, mas ERRO config retornado pelo memoryStorage is null!!");
			return;
		}
		act.log.write("Chave do eqto %s validada ok, salvando alarme", equipamento.numSerie);

		// The equipment, key and auth data are saved before the permission change and the sync, so
		// the sync carries both.
		act.install.atualizarDirectWifi(equipamento, chaveAcesso, authNum);

		act.install.obterCriarDiversos().setPermissoes(TipoPermissao.PROPRIETARIO_SERVICE);

		act.iniciarSincronizacao(config, false);
	}

	@Override
	public boolean canMove() {
		//Nao deixar mover este bloco
		return false;
	}
}
