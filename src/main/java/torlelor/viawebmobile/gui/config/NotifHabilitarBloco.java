package torlelor.viawebmobile.gui.config;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.BaseInstalacaoData;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoAtivo;
import torlelor.viawebmobile.gui.bloco.SwitchAjudaBloco;

/**
 * Habilita ou desabilita as notificacoes de uma instalacao.
 */
class NotifHabilitarBloco extends SwitchAjudaBloco {
	public static final String ID = "NotifHabilitarBloco";



	NotifHabilitarBloco(BaseConfigAlarmeActivity activity) {
		super(activity, 810, activity.getString(R.string.Receber_notificacoes));
		mostrarSwitch = true;

		// Fills the help texts and the switch state before the block is first shown.
		refreshBloco();
	}



	/**
	 * Atualiza os textos e o switch do bloco com os dados da instalacao
	 * @return boolean true se dados modificados, false se pode deixar como esta 
	 */
	@Override
	public boolean refreshBloco() {
		BaseConfigAlarmeActivity activity = (BaseConfigAlarmeActivity) weakActivity.get();
		if (activity == null) {
			//A activity pode ja ter sido destruida
			return false;
		}
		boolean needRefresh = false; 

		// Each branch below leaves ajuda1 or ajuda2 non-null, so the help texts are set only on
		// the first refresh.
		if (ajuda1 == null && ajuda2 == null) {
			needRefresh = true;
			if (activity.install.temLicencaDemo()) {
				ajuda1 = "";
			} else if (activity.install.podeSolicitarDemo()) {
				ajuda1 = null;
				ajuda2 = activity.getString(R.string.Exclusivo_para_assinantes_Plus_e_Demonstracao);
			} else {
				ajuda1 = null;
				ajuda2 = activity.getString(R.string.Exclusivo_para_assinantes_Plus);
			}
		}

		// A null dispBloqueado counts as not blocked, so notifications show as enabled.
		boolean notifHabilitada = activity.install.dispBloqueado == null || activity.install.dispBloqueado == BaseInstalacaoData.DispBloqueado.NAO; 
		if (checked != notifHabilitada) {
			needRefresh = true;
			checked = notifHabilitada; 
		}

		// True if the help texts were just set or the switch had to follow dispBloqueado.
		return needRefresh; 
	}



	/**
	 * Se a instalacao nao tem licenca, apenas oferece ao usuario a compra da licenca,
	 * caso contrario, sincroniza com o servidor a ativacao ou desativacao das notificacoes 
	 */
	@Override
	public void onClick(View view) {
		BaseConfigAlarmeActivity activity = (BaseConfigAlarmeActivity) weakActivity.get();
		if (activity == null) {
			//A activity pode ja ter sido destruida
			return;
		}
		activity.log.write("Bloco de NotifHabilitar clicado, switch %s", checked ? "ligado" : "desligado");
		
		if (activity.install.temLicencaDemo()) {
			// Only the requested change is recorded here; dispBloqueado is untouched, so the
			// switch follows the server state on later refreshes.
			activity.install.setChangeAtivo(checked ? InstalacaoAtivo.ATIVAR_NOTIF : InstalacaoAtivo.DESATIVAR_NOTIF);
			Config config = activity.memoryStorage.getConfig();
			if (config == null) {
				activity.log.write("Iniciou config de habilitar notificação mas ERRO config retornado pelo memoryStorage is null!");
				return;
			} 
	
			// Unlike the shortcut blocks, this synchronization passes true.
			activity.iniciarSincronizacao(config, true);
			
		} else {
			activity.log.write("Tentou habilitar notificação, mas sem licenca, oferecer compra");
			// Install data did not change, so this refresh puts the switch back to the state given
			// by dispBloqueado.
			activity.blocosAdapter.refreshBloco(this);
			activity.oferecerLicencaParaLiberarRecurso();
		}
	}



	@Override
	protected String getID() {
		return ID;
	}

}
