/*
 * Drives the "receive notifications" switch block on the device screen. refreshBloco sets up the
 * help text once, makes the switch mirror the device's notification state, and disables the block
 * while the login or installation is blocked. onClick first checks for a demo licence and offers a
 * purchase without one. With a licence it either records the change locally and starts a sync,
 * when the user id is 0 and the device is this one, or asks the activity to enable or disable
 * notification for that user and device.
 */
package torlelor.viawebmobile.gui.acesso;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoAtivo;
import torlelor.viawebmobile.gui.bloco.SwitchAjudaBloco;
import torlelor.viawebmobile.service.AcessoData;

class NotifAHabilitarBloco extends SwitchAjudaBloco {

	public static final String ID = "NotifAHabilitarBloco";

	@Override
	protected String getID() {
		return ID;
	}

	/**
	 * The number 99 is passed to the base block unchanged. The constructor runs refreshBloco so
	 * the first render already has help text, switch state and enabled state.
	 */
	NotifAHabilitarBloco(DispositivoActivity act) {
		super(act, 99, act.getString(R.string.Receber_notificacoes));
		mostrarSwitch = true;
		refreshBloco();
	}

	@Override
	public boolean refreshBloco() {
		DispositivoActivity act = (DispositivoActivity) weakActivity.get();
		if (act == null) return false;

		boolean atualizar = false;

		// The licence help text is picked only while both help fields are null. After that at
		// least one field is non-null (ajuda1 becomes an empty string in the demo case), so later
		// refreshes keep the first choice.
		if(ajuda1 == null && ajuda2 == null){
			if(act.install.temLicencaDemo()){
				ajuda1 = "";}
			else if(act.install.podeSolicitarDemo()) {
				ajuda1 = null;
				ajuda2 = act.getString(R.string.Exclusivo_para_assinantes_Plus_e_Demonstracao);
			}
			else{
				ajuda1 = null;
				ajuda2 = act.getString(R.string.Exclusivo_para_assinantes_Plus);
			}
			atualizar = true;
		}

		// A null device counts as notifications off, so the switch shows unchecked until the
		// device data exists.
		boolean notifHabilitado = act.device != null
						&& (act.device.notificacao == AcessoData.NotifHab.HABILITADO);
		if (checked != notifHabilitado) {
			checked = notifHabilitado;
			atualizar = true;
		}

		boolean bloqueado = false;

		// The Boolean fields may be null, and null is read as not blocked. With no device the
		// block stays enabled.
		if(act.device != null){
			// Bloco desabilitado quando o login ou a instalacao estiverem bloqueados
			bloqueado = (act.device.loginBloqueado != null && act.device.loginBloqueado)//login bloqueado explicitamente
							|| (act.device.instBloqueado != null && act.device.instBloqueado);//instalacao bloqueada
		}

		// Enabled must equal !bloqueado, so equality here means it is out of date. Example:
		// blocked=true and enabled=true turns into enabled=false and a redraw.
		if (enabled == bloqueado) {
			enabled = !bloqueado;
			atualizar = true;
		}

		return atualizar;
	}

	@Override
	public void onClick(View view) {
		DispositivoActivity act = (DispositivoActivity) weakActivity.get();
		// Clicks are ignored until device data exists, because both branches read or write
		// act.device.
		if (act == null || act.device == null) return;

		act.log.write("Bloco de gui.acesso.NotifAHabilitar clicado, switch %s"
						, checked ? "ligado" : "desligado");

		if(act.install.temLicencaDemo()){

			// For user 0 on this device the change is queued on the installation as an activate or
			// deactivate action. It is then applied to the in-memory device and pushed by a sync
			// with the current config.
			if(act.idUser == 0 && act.device.esteDevice){
				act.install.setChangeAtivo(checked ?
								InstalacaoAtivo.ATIVAR_NOTIF :
								InstalacaoAtivo.DESATIVAR_NOTIF);//Notificacao ligar/desligar

				Config config = act.memoryStorage.getConfig();//Está no config atual da memória

				if (config == null) {
					act.log.write("Iniciou config de habilitar notificação mas ERRO config retornado pelo memoryStorage is null!");
					return;
				}
				act.device.notificacao = checked ? AcessoData.NotifHab.HABILITADO
								: AcessoData.NotifHab.DESABILITADO;
				act.iniciarSincronizacao(config, true);

			}else {
				act.log.write("Bloco NotifAHabilitarBloco clicado, %s notificação no device"
								, checked ? "habilitando" : "desabilitando");
				// The block is redrawn only when habilitarNotificacao reports success.
				if(act.habilitarNotificacao(checked, act.idUser, act.device)) {
					act.blocosAdapter.refreshBloco(this);
				}
			}

		} else {
			act.log.write("Tentou habilitar notificação, mas sem licenca, oferecer compra");
			act.oferecerLicencaParaLiberarRecurso();
		}
	}
}
