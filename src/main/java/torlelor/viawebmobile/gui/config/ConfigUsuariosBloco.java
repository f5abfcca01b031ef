package torlelor.viawebmobile.gui.config;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeBloco;
import torlelor.viawebmobile.gui.configusuario.ConfigUsuariosActivity;

/**
 * Este bloco da lista principal da tela de Config eh responsavel por abrir a
 * tela de config de nomes de usuarios dessa instalacao
 */
class ConfigUsuariosBloco extends NomeBloco {
	/**
	 * Returned by getID; public so other classes can refer to this block by the same string.
	 */
	public static final String ID = "ConfigUsuariosBloco"; 



	ConfigUsuariosBloco(BaseInstallActivity activity) {
		super(activity, 620, activity.getString(R.string.Editar_nome_dos_usuarios));
	}



	/**
	 * Trata click em bloco, abrindo uma nova activity para alterar os nomes
	 */
	@Override
	public void onClick(View view) {
		BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
		if (activity == null) {
			//A activity pode ja ter sido destruida
			return;
		}
		activity.log.write("Bloco de ConfigUsuarios clicado, abrindo tela Editar Usuarios");
		// The user screen must read the installation under this exact extra key, the same key the
		// other Config blocks send.
		Intent intent = new Intent(activity.getApplicationContext(), ConfigUsuariosActivity.class);
		// Only activity.install.user is passed, not the whole install object.
		intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
		activity.startActivity(intent);
	}



	@Override
	protected String getID() {
		return ID;
	}

}
