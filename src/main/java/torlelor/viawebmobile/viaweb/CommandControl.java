/*
 * Chooses the transport for each command run from the installation's connection type: the base
 * communicator for the Cloud/Alarmenet route, and a Direct communicator for external or internal
 * access. After a successful run on a panel that supports the new protocol, commandControlFinish
 * sends a RecursosCDx20 test packet, then notifies a Teste20Callbacks on the activity's UI thread
 * unless the task was cancelled. realizarTesteExterno sets forcarTeste20 and forcarExecucao, and
 * the end of commandControlFinish clears them. The callback and the activity are held through
 * WeakReference, so this class does not keep them alive.
 */
package torlelor.viawebmobile.viaweb;

import java.lang.ref.WeakReference;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.comunicacao.Reachability;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.config.TipoConexaoDirect;
import torlelor.viawebmobile.config.TipoConexaoIP;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.direct.ComunicadorDirect;
import torlelor.viawebmobile.gui.BaseActivity;

public class CommandControl extends BaseCommandControl {

	public interface Teste20Callbacks {
		void onTeste20Finish();
	}

	/**
	 * When true, the finish step runs its test over a BRIDGE Direct connection instead of asking
	 * the communicator for one.
	 */
	private boolean forcarTeste20 = false;
	private WeakReference<Teste20Callbacks> teste20Callbacks;

	public CommandControl(InstalacaoData install,
			Reachability reach, Config config, Log log) {
		super(install, reach, config, log);
	}

	/**
	 * Sets both flags so that the next finish runs the test over a BRIDGE connection and reports
	 * back to the callback.
	 */
	public void realizarTesteExterno(Teste20Callbacks callback) {
		adotarTeste20(callback);
		forcarTeste20 = true;
		forcarExecucao = true;
	}

	public void adotarTeste20(Teste20Callbacks callback) {
		teste20Callbacks =
				new WeakReference<Teste20Callbacks>(callback);
	}

	@Override
	public void cancelar(BaseActivity activity) {
		super.cancelar(activity);
		// Dropped only when the base class flagged the cancel, so no onTeste20Finish follows a
		// cancelled task.
		if (cancelarTarefa) {
			teste20Callbacks = null; // adeus ao callback
		}
	}

	@Override
	IExecutaComando criarComunicador() throws AppException {
		// Any type not listed, such as a missing address or external port, ends in the default
		// branch and throws.
		TipoConexaoIP tipoConexao = install.getTipoConexao(reachability, log);
		switch (tipoConexao) {
			case VIA_ALARMENET:
				if (install.temDirect()) {
					log.write("Instalacao tem chave Direct mas ultima conexao foi Cloud: optamos pelo Cloud");
				} else {
					log.write("Instalacao nao tem chave Direct, vamos de Cloud/Alarmenet");
				}
				return super.criarComunicador();
			case CONEXAO_EXTERNA:
				return criarComunicadorDirect(true);
			case CONEXAO_INTERNA:
				return criarComunicadorDirect(false);
			case SEM_CONEXAO:
				log.write("Erro: sem conexao com a rede");
				throw new AppException(R.string.Sem_conexao_com_a_rede);
			default:
				log.write("Erro: falta configurar endereco ou porta externa");
				throw new AppException(R.string.Este_alarme_nao_esta_configurado_para_acesso_pela_internet);
		}
	}

	private ComunicadorDirect criarComunicadorDirect(boolean externo) throws AppException {
		// The activity's context is needed to build ComunicadorDirect.
		BaseActivity act = activity != null ? activity.get() : null;
		if (act == null) {
			log.write("Erro: tentando criar ComunicadorDirect mas o activity is null!");
			throw new AppException("Activity is null");
		}
		log.write("Usando conexao Direct %s", externo ? "externa" : "interna");

		TipoConexaoDirect tipoConexaoDirect;
		// External access always uses UDP; internal access uses IPv6 only when the installation
		// has an IPv6 address.
		if (externo) {
			tipoConexaoDirect = TipoConexaoDirect.EXTERNA_UDP;
		} else if (install.getEnderecoIPv6() == null) {
			tipoConexaoDirect = TipoConexaoDirect.INTERNA_IPv4;
		} else {
			tipoConexaoDirect = TipoConexaoDirect.INTERNA_IPv6;
		}
		return new ComunicadorDirect(install,
				tipoConexaoDirect,
				false, config, log,
				act.getBaseContext());
	}

	@Override
	void commandControlFinish(boolean sucesso) {
		super.commandControlFinish(sucesso);
		BaseActivity act = activity != null ? activity.get() : null;
		if (act == null) {
			if (sucesso || forcarTeste20) {
				log.write("Erro: tentando efetuar teste de porta externa mas o activity is null!");
			}
			return;
		}
		if (sucesso) {
			Boolean protocoloNovo = install.getProtocoloNovo();
			// A null protocol flag counts as "not supported", so no test is run.
			if (protocoloNovo == null || protocoloNovo == false) {
				log.write("Equipamento nao tem suporte ao protocolo novo, teste de porta externa desnecessario");
			} else {
				IExecutaComando comandoExterno = null;
				if (forcarTeste20) {
					comandoExterno =
							new ComunicadorDirect(install,
									TipoConexaoDirect.BRIDGE,
									true, config, log,
									act.getBaseContext());
				} else if (comunicador != null) {
					comandoExterno =
							comunicador.criarComunicadorTeste20(act.getBaseContext());
				}
				if (comandoExterno != null) {
					BaseCampoDados campoDados = new RecursosCDx20();
					// Test errors are swallowed and do not change the run's outcome.
					try {
						log.write("Iniciando teste de porta externa enviando pacote %s", campoDados.toString());
						BaseCampoDados resposta = comandoExterno.executarComando(campoDados);
						resposta.processarResposta(campoDados, install, log);
					} catch (AppException e) {
						// nao amola com excessoes, eh um teste apenas
					}
					log.write("Encerrando teste de porta externa");
				}
			}
		}
		// The callback fires on failed runs as well, but only if the task was not cancelled and
		// the callback is still reachable.
		if (!cancelarTarefa) {
			Teste20Callbacks callback = teste20Callbacks != null ? teste20Callbacks.get() : null;
			// A final copy so the anonymous Runnable can capture it.
			final Teste20Callbacks call = callback;
			if (callback != null) {
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						call.onTeste20Finish();
					}
				});
			} else if (forcarTeste20) {
				log.write("Erro: tentando retornar via onTeste20Finish mas callback is null!");
			}
		}
		// Cleared so that a forced test applies to one run only.
		forcarTeste20 = false;
		forcarExecucao = false;
	}
}
