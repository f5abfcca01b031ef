package torlelor.viawebmobile.gui.configcftv;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

/**
 * Block for the CFTV's address on the local Wi-Fi. Unlike the external one it has no installation
 * fallback, so an unset value shows the no-address message.
 */
class CFTVEnderecoIntBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback {

	static final String ID = "CFTVEnderecoIntBloco";

	private AlertaDialog alertaDialog;

	CFTVEnderecoIntBloco(ConfigCFTVActivity a) {
		super(a, 60, a.getString(R.string.Endereco_para_acesso_wifi_local));

        refreshBloco();

		// Reconecta-se ao Alerta Dialog, que pode ter sido recriado em
		// uma mudanca de configuracao/orientacao de tela
		alertaDialog = (AlertaDialog) a.getSupportFragmentManager()
                .findFragmentByTag("CFTVEnderecoIntBloco.enderecoAlerta");

		if (alertaDialog != null)
			alertaDialog.setCallback(this);
	}

	@Override
	public boolean refreshBloco() {
        ConfigCFTVActivity a = (ConfigCFTVActivity) weakActivity.get();

		// Activity nao esta mais disponivel
        if (a == null)
            return false;

		String enderecoInt = (a.cftv != null ? a.cftv.getEnderecoInt() : null);

		if (enderecoInt == null)
			enderecoInt = a.getString(R.string.Nenhum_endereco_configurado);

        // True only when the displayed text changed.
        boolean ret =  !enderecoInt.equals(ajuda1);
		ajuda1 = enderecoInt;
		return ret;
	}

	@Override
	public void onClick(View v) {
        ConfigCFTVActivity a = (ConfigCFTVActivity) weakActivity.get();

        if (a == null)
            return;

        a.log.write("Bloco de CFTVEnderecoInt clicado, abrindo dialog para digitar novo endereco interno");

		// Mostra ou atualiza o AlertaDialog
		if (alertaDialog == null) {
			alertaDialog = new AlertaDialog();
			alertaDialog.setMensagem(a.getString(R.string.Endereco_IP_ou_DNS))
                    .setBotaoOK(R.string.OK).setBotaoCancel(R.string.Cancelar);
		}

		String endereco = (a.cftv != null ? a.cftv.getEnderecoInt() : null);

		// Input is limited to 40 characters, half the external address limit.
		alertaDialog.setEditTextText(endereco)
				.setMaxLength(40)
				.setCallback(this)
				.show(a.getSupportFragmentManager(), "CFTVEnderecoIntBloco.enderecoAlerta");
	}

	@Override
	public void onAlertaClick(boolean confirm) {
		if (!confirm) { // Nada a fazer se usuario cancelar
			return;
		}

		if (alertaDialog == null) {
			return;
		}

		String enderecoInt = alertaDialog.editTextText;

		// A dialog with no text is ignored rather than read as clearing the address.
		if (enderecoInt == null)
			return;

        ConfigCFTVActivity a = (ConfigCFTVActivity) weakActivity.get();

        if (a == null)
            return;

		// Trata strings vazias como null, pois soh usamos null para salvar nulo!
		if (enderecoInt.equals("")) {
			enderecoInt = null;
		}

		String enderecoIntAtual = (a.cftv != null) ? a.cftv.getEnderecoInt() : null;

		// Se o enderecoInt novo eh igual ao enderecoInt anterior
		// entao nao fazer nada
		if ((enderecoInt == null && enderecoIntAtual == null)
				|| (enderecoInt != null && enderecoInt.equals(enderecoIntAtual))) {
			// Null-safe comparison: clearing an unset address, or typing the same text, leaves
			// nothing to save or synchronize.
			return;
		}

		a.log.write("Usuario alterou CFTVEnderecoInt para %s, " +
				"iniciando sincronizacao",
				enderecoInt != null ? enderecoInt : "");

		// Salva o endereco interno do CFTVData (ou cria um novo)
		if (a.cftv == null)
			a.cftv = a.install.cftvs.criarNovo();

		// Null removes the internal address, so the RTSP link uses the external or installation
		// address instead.
		a.cftv.setEnderecoInt(enderecoInt);

        Config c = a.memoryStorage.getConfig();

		if (c != null) {
            // Blocks are refreshed before synchronization starts, both from the same in-memory
            // config.
            a.refreshBlocos(c);
            a.iniciarSincronizacao(c, false);
        } else {
            a.log.write("Trocou CFTVEnderecoInt, mas ERRO config retornado pelo memoryStorage is null!!");
        }
	}

	@Override
	protected String getID() {
		return CFTVEnderecoIntBloco.ID;
	}

}
