package torlelor.viawebmobile.gui.config;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeBloco;
import torlelor.viawebmobile.gui.configparticao.ConfigParticoesActivity;

/**
 * Este bloco da lista principal da tela de Config eh responsavel por abrir a
 * tela de edicao dos nomes das particoes
 */
class ConfigParticoesBloco extends NomeBloco {
	/**
	 * Returned by getID; public so other classes can refer to this block by the same string.
	 */
	public static final String ID = "ConfigParticoesBloco"; 
	
	
	
	ConfigParticoesBloco(BaseInstallActivity activity) {
		super(activity, 260, activity.getString(R.string.Editar_nome_das_particoes));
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
		activity.log.write("Bloco de ConfigParticoes clicado, abrindo tela Editar Particoes");
		// The partition screen must read the installation under this exact extra key, the same key
		// the other Config blocks send.
		Intent intent = new Intent(activity.getApplicationContext(), ConfigParticoesActivity.class);
		// Only activity.install.user is passed, not the whole install object.
		intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
		activity.startActivity(intent);
	}



	@Override
	protected String getID() {
		return ID;
	}

}
