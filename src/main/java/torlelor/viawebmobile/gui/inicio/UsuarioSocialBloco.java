/*
 * Home-screen block showing the logged-in user's name and social e-mail, read from the config.
 * refreshBloco re-reads both and rebuilds the title or help line only when a value changed. A tap
 * opens the user screen with startActivityForResult.
 */
package torlelor.viawebmobile.gui.inicio;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;
import torlelor.viawebmobile.gui.social.UsuarioSocialActivity;
import torlelor.viawebmobile.service.LoginSocialManager;

class UsuarioSocialBloco extends IconeNomeBloco
{
	/**
	 * Request code passed with the user screen intent in onClick.
	 */
	static final int LOGOUT_REQUEST_CODE = 8932;
	static final String ID = "SocialBloco";

	private String nomeUsuario;
	private String emailSocial;

	UsuarioSocialBloco(BaseActivity activity)
	{
		// Starts with an empty title, which is set below once the config has been read.
		super(activity, 130, "");

		icone = R.drawable.ic_bloco_social;

		nomeUsuario = null;
		emailSocial = null;

		Config config = activity.memoryStorage.getConfig();
		if (config != null)
		{
			nomeUsuario = config.nomeUser;
			emailSocial = config.emailSocial;
		}

		// Falls back to the generic user label when no name is stored.
		nome = nomeUsuario == null ? activity.getString(R.string.Usuario) : nomeUsuario;
		// A missing e-mail leaves just the social name followed by a colon and space.
		ajuda1 = LoginSocialManager.getSocialName() + ": " + (emailSocial != null ? emailSocial : "");
		truncarNoMeio = true;
	}

	@Override
	public boolean refreshBloco()
	{
		BaseActivity activity = weakActivity.get();
		if (activity == null)
			return false;

		boolean atualizado = false;

		Config config = activity.memoryStorage.getConfig();
		String novoNomeUsuario = config != null ? config.nomeUser : null;
		String novoEmailSocial = config != null ? config.emailSocial : null;

		// Null-aware change check; a name that becomes null also counts as a change.
		if (novoNomeUsuario == null && nomeUsuario != null || novoNomeUsuario != null && !novoNomeUsuario.equals(nomeUsuario))
		{
			nomeUsuario = novoNomeUsuario;
			nome = nomeUsuario == null ? activity.getString(R.string.Usuario) : nomeUsuario;
			atualizado = true;
		}

		// The help line is also rebuilt when it is null or no longer contains the name
		// getSocialName returns. That way a changed social name alone updates it, even when the
		// e-mail is the same.
		if ( (novoEmailSocial == null && emailSocial != null || novoEmailSocial != null && !novoEmailSocial.equals(emailSocial)) || ajuda1 == null || !ajuda1.contains(LoginSocialManager.getSocialName()) )
		{
			emailSocial = novoEmailSocial;
			ajuda1 = LoginSocialManager.getSocialName() + ": " + (emailSocial != null ? emailSocial : "");
			atualizado = true;
		}

		return atualizado;
	}

	@Override
	public void onClick(View v)
	{
		BaseActivity activity = weakActivity.get();
		if (activity == null)
			return;

		activity.log.write("Bloco social clicado, abrindo tela UsuarioSocial");
		// The social screen is opened for a result under LOGOUT_REQUEST_CODE.
		activity.startActivityForResult(new Intent(activity.getApplicationContext(), UsuarioSocialActivity.class), LOGOUT_REQUEST_CODE);
	}

	@Override
	protected String getID()
	{
		return ID;
	}
}
