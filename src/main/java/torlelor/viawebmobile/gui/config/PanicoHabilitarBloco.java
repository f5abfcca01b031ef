package torlelor.viawebmobile.gui.config;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.ChannelData;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.DiversosData;
import torlelor.viawebmobile.config.EventoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.gui.bloco.SwitchSpinBloco;

/**
 * Este bloco habilita ou desabilita o botao de panico
 */
class PanicoHabilitarBloco extends SwitchSpinBloco {
	public static final String ID = "PanicoHabilitarBloco";

	/**
	 * Set after the event is sent; cleared only by a refresh that sees commandControl no longer
	 * processing.
	 */
	private boolean processando;



	PanicoHabilitarBloco(ConfigAlarmeActivity activity) {
		super(activity, 710, activity.getString(R.string.Mostrar_botao_de_panico));
		mostrarSwitch = true;
		processando = false;

		// Sets the switch and spinner state before the block is first shown.
		refreshBloco();
	}



	/**
	 * A tela esta solicitando ao bloco dados atualizados para preencher, if needed
	 * @return boolean true se dados modificados, false se pode deixar como esta 
	 */
	@Override
	public boolean refreshBloco() {
		ConfigAlarmeActivity activity = (ConfigAlarmeActivity) weakActivity.get();
		// Without commandControl the block is left as it is, since processing state cannot be
		// checked.
		if (activity == null || activity.commandControl == null) {
			//A activity pode ja ter sido destruida
			return false;
		}
		boolean needRefresh = false; 

		//Se tem panico hab, certamente o switch deve estar ligado
		DiversosData diversos = activity.install.diversos;
		// The switch follows whether a panic event is stored, not the user's last tap.
		boolean panicoHab = diversos != null && activity.install.diversos.getPanicoEvento() != null;
		if (checked != panicoHab) {
			needRefresh = true;
			checked = panicoHab;
		}

		//Se eu estava esperando o processamento acabar, continua ligado?
		if (processando) {
			processando = activity.commandControl.estaProcessando();
		} 

		if (spinGirando != processando) {
			needRefresh = true;
			spinGirando = processando;
			// The wait text is reset whenever the spinner starts or stops.
			aguarde = null;
		}

		return needRefresh;
	}



	/**
	 * Faz o switch desabilitar o recurso ou habilitar, caso o novo estado seja diferente do atual
	 */
	@Override
	public void onClick(View view) {
		ConfigAlarmeActivity activity = (ConfigAlarmeActivity) weakActivity.get();
		if (activity == null) {
			//A activity pode ja ter sido destruida
			return;
		}
		boolean panicoHab = activity.install.diversos != null && activity.install.diversos.getPanicoEvento() != null;
		if (checked == panicoHab) {
			// Nothing changes when the switch already matches the stored state.
			return; //Switch ja esta na posicao correta.
		}

		if (checked) {
			//Usuario deseja habilitar o panico 
			
			if (activity.commandControl == null) {
				// Nothing is stored in this case, so the next refresh turns the switch back off.
				return;
			}
			activity.log.write("Bloco de PanicoHabilitar clicado, enviando evento teste");
			// Stored before the lookup, so the event entry below matches the stored code.
			activity.install.obterCriarDiversos().setPanicoEvento("1101");

			//Eu encontro o evento 1101 na lista dos eventos?
			int i;
			boolean achouEvento = false;
			for (i = 0; i < activity.install.eventos.size(); i++) {
				if ("1101".equals(activity.install.eventos.valueAtIndex(i).getCodEvento())) {
					achouEvento = true;
					break;
				}
			}
			if (!achouEvento) {
				activity.log.write("Criando evento personalizado 1101");
				EventoData evento = activity.install.eventos.criarNovo();
				evento.setCodEvento("1101");

				//Estou procurando um channel silencioso, se nao encontro algum eu tenho que criar
				for (i = 0; i < activity.install.channels.size(); i++) {
					ChannelData channel = activity.install.channels.valueAtIndex(i);
					if ("not_sound".equals(channel.getSomNotif())) {
						activity.log.write("Channel silencioso ja existe, vamos utiliza-lo");
						evento.setChannel(channel);
						achouEvento = true;
						break; 
					}
				}

				if (!achouEvento) {
					activity.log.write("Criando channel silencioso");
					ChannelData channel = activity.install.channels.criarNovo();
					channel.setNome(activity.getString(R.string.Silencioso));
					// The new silent channel has all filters set to 0.
					channel.setFiltroEvento(0);
					channel.setFiltroRestauro(0);
					channel.setParticoesFiltro(0);
					channel.setSomNotif("not_sound");
					evento.setChannel(channel);
				}

			} else {
				activity.log.write("Evento personalizado 1101 ja existe, vamos continuar usando-o");
			}


			//Tentar enviar evento
			try {
				// Errors are dropped here, so processando is set anyway; the next refresh clears
				// it once commandControl stops processing.
				activity.commandControl.enviarEvento("0000", 0, 0);
				activity.commandControl.iniciarExecucao(activity, activity); 
			} catch (AppException e) {
				//Erro no envio do evento eh ignorado
			}
			
			// Keeps the spinner running until commandControl reports it is done.
			processando = true;
			activity.blocosAdapter.refreshBloco(this);

		} else {
			activity.log.write("Bloco de PanicoHabilitar clicado, desligando panico");
			activity.install.obterCriarDiversos().setPanicoEvento(null); 
			Config config = activity.memoryStorage.getConfig();
			if (config == null) {
				activity.log.write("Iniciou desativacao do panico, mas ERRO config retornado pelo memoryStorage is null!");
				return;
			} 
			
			// Refreshes the blocks before synchronizing, so the switch and spinner reflect the
			// cleared event right away.
			activity.refreshBlocos(config);
			
			activity.iniciarSincronizacao(config, false);
		}
	}



	@Override
	protected String getID() {
		return ID;
	}




}
