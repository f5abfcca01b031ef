package torlelor.viawebmobile.gui.configcftv;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

/**
 * Block for the CFTV's external (internet) address. When the CFTV has none, the installation's
 * external address is shown and prefilled instead.
 */
class CFTVEnderecoExtBloco extends NomeAjudaBloco implements AlertaDialog.AlertaCallback {
	static final String ID = "CFTVEnderecoExtBloco";

	private AlertaDialog alertaDialog;

	CFTVEnderecoExtBloco(ConfigCFTVActivity a) {
		super(a, 40, a.getString(R.string.Endereco_para_acesso_internet));

        refreshBloco();

		// Reconecta-se ao Alerta Dialog, que pode ter sido recriado em
		// uma mudanca de configuracao/orientacao de tela
		alertaDialog = (AlertaDialog) a.getSupportFragmentManager()
                .findFragmentByTag("CFTVEnderecoExtBloco.enderecoAlerta");

		if (alertaDialog != null)
			alertaDialog.setCallback(this);
	}

	@Override
	public boolean refreshBloco() {
        ConfigCFTVActivity a = (ConfigCFTVActivity) weakActivity.get();

		// Activity nao esta mais disponivel
        if (a == null)
            return false;

		String enderecoExt = (a.cftv != null ? a.cftv.getEnderecoExt() : null);

		// Sem endereco proprio do CFTV, usa o endereco da instalacao
		if (enderecoExt == null) {
			enderecoExt = a.install.getEnderecoExt();

            if (enderecoExt == null)
                enderecoExt = a.getString(R.string.Nenhum_endereco_configurado);
		}

        // True only when the displayed text changed, so callers redraw just in that case.
        boolean ret =  !enderecoExt.equals(ajuda1);
		ajuda1 = enderecoExt;
		return ret;
	}

	@Override
	public void onClick(View v) {
        ConfigCFTVActivity a = (ConfigCFTVActivity) weakActivity.get();

        if (a == null)
            return;

        a.log.write("Bloco de CFTVEnderecoExt clicado, abrindo dialog para digitar novo endereco externo");

		// Mostra ou atualiza o AlertaDialog
		if (alertaDialog == null) {
			alertaDialog = new AlertaDialog();
			alertaDialog.setMensagem(a.getString(R.string.Endereco_IP_ou_DNS))
                    .setBotaoOK(R.string.OK).setBotaoCancel(R.string.Cancelar);
		}

		String endereco = (a.cftv != null ? a.cftv.getEnderecoExt() : null);

		if (endereco == null)
			endereco = a.install.getEnderecoExt();

		// External address input is limited to 80 characters.
		alertaDialog.setEditTextText(endereco)
				.setMaxLength(80)
				.setCallback(this)
				.show(a.getSupportFragmentManager(), "CFTVEnderecoExtBloco.enderecoAlerta");
	}

	@Override
	public void onAlertaClick(boolean confirm) {
		if (!confirm) // Nada a fazer se usuario cancelar
			return;

		if (alertaDialog == null)
			return;

		String enderecoExt = alertaDialog.editTextText;

		// A dialog with no text is ignored rather than treated as clearing the address.
		if (enderecoExt == null)
			return;

        ConfigCFTVActivity a = (ConfigCFTVActivity) weakActivity.get();

        if (a == null)
            return;

		// Trata strings vazias como null, pois soh usamos null para salvar nulo!
		if (enderecoExt.equals("")) {
			enderecoExt = null;
		}

		// Compared with the CFTV's own address, not with the installation fallback prefilled in
		// the dialog. Confirming that prefilled value unchanged therefore stores it on the CFTV.
		String enderecoExtAtual = (a.cftv != null) ? a.cftv.getEnderecoExt() : null;

		// Se a enderecoExt nova eh igual a enderecoExt anterior
		// entao nao fazer nada
		if ((enderecoExt == null && enderecoExtAtual == null)
				|| (enderecoExt != null && enderecoExt.equals(enderecoExtAtual))) {
			return;
		}

		// Saving null removes the CFTV's own external address, and the display then falls back to
		// the installation address.
		a.log.write("Usuario alterou CFTVEnderecoExt para %s, " +
				"iniciando sincronizacao",
				enderecoExt != null ? enderecoExt : "");

		// Salva o endereco externo do CFTVData (ou cria um novo)
		if (a.cftv == null)
			a.cftv = a.install.cftvs.criarNovo();

		a.cftv.setEnderecoExt(enderecoExt);

		// Recarrega os blocos com a configuracao em memoria,
		// sem verificar se a nova configuracao eh valida
        Config c = a.memoryStorage.getConfig();

        if (c != null) {
            a.refreshBlocos(c);
            // Inicia a sincronizacao da configuracao
            a.iniciarSincronizacao(c, false);
        } else {
            a.log.write("Trocou CFTVEnderecoExt, mas ERRO config retornado pelo memoryStorage is null!!");
        }
	}

	@Override
	protected String getID() {
		return CFTVEnderecoExtBloco.ID;
	}
}
