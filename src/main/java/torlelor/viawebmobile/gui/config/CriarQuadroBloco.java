package torlelor.viawebmobile.gui.config;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeBloco;
import torlelor.viawebmobile.gui.configparticao.SelectParticoesActivity;

/**
 * Este bloco da lista principal da tela de Config eh responsavel por abrir a
 * tela de selecao de particoes, que permite criar um novo quadro
 */
class CriarQuadroBloco extends NomeBloco {
	/**
	 * Returned by getID; public so other classes can refer to this block by the same string.
	 */
	public static final String ID = "CriarQuadroBloco"; 

	/**
	 * The activity gets the selection result back in onActivityResult under this code, so it must
	 * not match any other request code that activity uses.
	 */
	static final int CRIAR_QUADRO_REQUEST_CODE = 7673; 



	CriarQuadroBloco(BaseInstallActivity activity) {
		super(activity, 250, activity.getString(R.string.Criar_novo_quadro_de_particoes));
	}



	/**
	 * Trata click em bloco, iniciando uma nova activity para criar um novo quadro
	 */
	@Override
	public void onClick(View view) {
		BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
		if (activity == null) {
			//A activity pode ja ter sido destruida
			return;
		}
		activity.log.write("Bloco de CriarQuadro clicado, abrindo tela Selecionar Particoes");
		Intent intent = new Intent(activity.getApplicationContext(), SelectParticoesActivity.class);
		intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
		// Started for a result, unlike the other name blocks, so the activity can act on the
		// partitions chosen.
		activity.startActivityForResult(intent, CRIAR_QUADRO_REQUEST_CODE);
	}



	@Override
	protected String getID() {
		return ID;
	}

}
