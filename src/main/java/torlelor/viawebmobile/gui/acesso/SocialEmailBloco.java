/*
 * Shows the main e-mail in the social network and lets the user edit it through a text dialog, but
 * only while an invite is valid and the install has USUARIO_SOCIAL permission. onClick opens the
 * dialog. onAlertaClick takes the confirmed text and asks the activity to change the invite.
 * refreshBloco then keeps a spinner turning while the access manager reports work in progress. The
 * constructor looks the dialog up by tag, so a dialog restored by the fragment manager gets its
 * callback pointed back at this block.
 */
package torlelor.viawebmobile.gui.acesso;

import android.graphics.Color;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.gui.bloco.SpinIconeBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;

class SocialEmailBloco extends SpinIconeBloco implements AlertaDialog.AlertaCallback {

	public static final String ID = "SocialEmailBloco";
	private AlertaDialog alertaDialog;
	/**
	 * Set only after alterarConviteAcesso returns true; refreshBloco clears it once the access
	 * manager stops processing.
	 */
	private boolean processando = false;
	
	SocialEmailBloco(BaseSocialActivity activity) {
		super(activity, 20, activity.getString(R.string.Email_principal_na_rede_social));
		refreshBloco();
		alertaDialog = (AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag(ID+".emailAlerta");
		if(alertaDialog != null) {
			alertaDialog.setCallback(this);
		}
	}

	@Override
	public void onClick(View v) {
		BaseSocialActivity activity = (BaseSocialActivity) weakActivity.get();
		// The click is ignored under the same condition refreshBloco uses to grey the title: no
		// invite validity or no USUARIO_SOCIAL permission.
		if(activity == null || activity.social == null || activity.social.emailSociais == null
		|| (activity.social.validadeConvite == null || activity.install.getPermissao(TipoPermissao.USUARIO_SOCIAL) == false)) {
			return;
		}
		else {
			activity.log.write("Bloco SocialEmail clicado, abrindo dialog para editar email do convite");
			if(alertaDialog == null) {
				alertaDialog = new AlertaDialog();
				alertaDialog.setMensagem(activity.getString(R.string.Email_principal_na_rede_social));
				alertaDialog.setBotaoOK(R.string.OK).setBotaoCancel(R.string.Cancelar);
			}
			// The dialog is prefilled with the first entry of emailSociais and limits input to 45
			// characters. Its tag must match the one the constructor searches for.
			alertaDialog.setEditTextText(activity.social.emailSociais[0]).setMaxLength(45).setCallback(this)
				.show(activity.getSupportFragmentManager(), ID+".emailAlerta");
		}
	}

	@Override
	public void onAlertaClick(boolean confirmar) {
		if(confirmar && alertaDialog != null) {
			String email = alertaDialog.editTextText;
			// Missing or empty text is dropped without any request.
			if(email == null || email.equals("")) {
				return;
			}			
			BaseSocialActivity activity = (BaseSocialActivity) weakActivity.get();
			if(activity == null || activity.social == null || activity.social.emailSociais == null) {
				return;
			}
			// Confirming the same e-mail already stored sends nothing.
			if(email.equals(activity.social.emailSociais[0])) {
				return;
			}
			else {
				activity.log.write("Usuario trocou email para %s, iniciando alteracao", email);
				boolean alterouEmail = activity.alterarConviteAcesso(email, activity.social);
				if(alterouEmail) {
					processando = true;
					activity.blocosAdapter.refreshBloco(this);
				}
			}					
		}		
	}

	
	@Override
	public boolean refreshBloco() {
		BaseSocialActivity activity = (BaseSocialActivity) weakActivity.get();
		boolean modificado = false;
		if(activity != null && activity.social != null) {
			String emailSocial = activity.social.getEmailERedeSocial();
			if(emailSocial == null && ajuda1 != null) {//zerado
				ajuda1 = emailSocial;
				modificado = true;
			}
			else if(emailSocial != null && emailSocial.equals(ajuda1) == false) {
				ajuda1 = emailSocial;
				modificado = true;
			}
			boolean permiteClick = activity.social.validadeConvite != null && activity.install.getPermissao(TipoPermissao.USUARIO_SOCIAL);
			// A null nomeColor means the default colour, so it also serves as the clickable flag.
			// It is changed only when permiteClick disagrees with the current colour.
			if(permiteClick != (nomeColor == null)) {
				nomeColor = permiteClick ? null : Color.GRAY;
				modificado = true;
			}
			// Once processing has started, each refresh polls estaProcessando, and the spinner
			// stops on the first refresh that sees false. This method never sets processando to
			// true itself.
			if(processando) {
				processando = activity.getGerenciarAcessos().estaProcessando();
			}
			if(spinGirando != processando) {
				spinGirando = processando;
				modificado = true;
			}
		}
		return modificado;
	}

	@Override
	public boolean canMove() {
		return false;
	}
	
	@Override
	protected String getID() {
		return ID;
	}

}
