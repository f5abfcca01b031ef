package torlelor.viawebmobile.gui.config;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.SwitchAjudaBloco;

/**
 * Este bloco da lista principal da tela de Config eh responsavel por habilitar
 * ou desabilitar um atalho para a tela de zonas.  
 */
class MostrarZonasBloco extends SwitchAjudaBloco {
	/**
	 * Returned by getID; public so other classes can refer to this block by the same string.
	 */
	public static final String ID = "MostrarZonasBloco"; 
	
	

	MostrarZonasBloco(BaseInstallActivity activity) {
		super(activity, 410, activity.getString(R.string.Mostrar_atalho_para_zonas));
		mostrarSwitch = true;
		// With no diversos data yet, the zones shortcut counts as shown.
		checked = activity.install.diversos == null || activity.install.diversos.getMostrarZonas();
	}



	@Override
	public void onClick(View view) {
		BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
		if (activity == null) {
			//A activity pode ja ter sido destruida
			return;
		}
		activity.log.write("Bloco de MostrarZonas clicado, switch %s", checked ? "ligado" : "desligado");
		// Written through obterCriarDiversos because the diversos field may still be null.
		activity.install.obterCriarDiversos().setMostrarZonas(checked);
		Config config = activity.memoryStorage.getConfig();
		// Without a config, the setting changes only locally and no synchronization starts.
		if (config != null) {
			activity.iniciarSincronizacao(config, false);
		}
	}



	@Override
	protected String getID() {
		return ID;
	}



}
