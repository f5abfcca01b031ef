/*
 * Block with a spinning icon that sends the alarm's configurations to the current social user. A
 * click hands the work to the activity and marks the block busy only if sending started. While
 * busy, each refresh asks the access manager whether it is still processing and stops the spinner
 * once it reports done.
 */
package torlelor.viawebmobile.gui.acesso;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.SpinIconeBloco;

class SocialConfigBloco extends SpinIconeBloco {

    public static final String ID = "SocialConfigBloco";
	/**
	 * Set by a successful click and cleared on the first refresh where the access manager reports
	 * it is no longer processing. It then stays false until the next click.
	 */
	private boolean processando = false;

	@Override
	protected String getID() {
		return ID;
	}

	SocialConfigBloco(BaseSocialActivity act) {
		super(act, 50, act.getString(R.string.Enviar_configuracoes_do_alarme));
	}

	@Override
	public boolean refreshBloco() {
		BaseSocialActivity act = (BaseSocialActivity) weakActivity.get();
		// With no social user there is nothing to send, so the block is left as it is.
		if(act == null || act.social == null) return false;

		boolean atualizar = false;
		if(processando){
			processando = act.getGerenciarAcessos().estaProcessando();
		}

		if(spinGirando != processando){
			spinGirando = processando;
			atualizar = true;
		}

		return atualizar;
	}

	@Override
	public void onClick(View view) {
		BaseSocialActivity act = (BaseSocialActivity) weakActivity.get();
		if (act == null || act.social == null || act.install == null) return;

		act.log.write("Bloco SocialConfig clicado, enviando configs de %s para o usuario %d",
						act.install.user, act.social.idUser);

		// copiarConfigsSocial returning false leaves the block idle, so a failed start never shows
		// a spinner.
		if (act.copiarConfigsSocial(act.social)) {
			processando = true;
			act.blocosAdapter.refreshBloco(this);
		}
	}

}
