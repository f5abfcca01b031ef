/*
 * Home-screen block that InicioActivity shows while no user is logged in; tapping it opens the
 * login window.
 */
package torlelor.viawebmobile.gui.inicio;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;

class LoginBloco extends IconeNomeBloco
{
	static final String ID = "LoginBloco";

	LoginBloco(BaseActivity activity)
	{
		// Passes 10 to the base constructor; the blocks in this package pass 10, 100, 130 or 140
		// in that position.
		super(activity, 10, activity.getString(R.string.Entrar));

		icone = R.drawable.ic_bloco_login;
		ajuda1 = activity.getString(R.string.Faca_um_login_para_salvar_seus_dados_na_nuvem);
	}

	@Override
	public void onClick(View v)
	{
		BaseActivity activity = weakActivity.get();
		if (activity == null)
			return;

		activity.log.write("Bloco de login clicado, abrindo tela de login");
		activity.abrirJanelaLogin(false);
	}

	@Override
	protected String getID()
	{
		// InicioActivity uses this ID to find or remove the block.
		return ID;
	}
}
