/*
 * Sends encrypted commands to an alarm over one of four direct channels (internal IPv6, internal
 * IPv4, external UDP, or a bridge) and moves to another channel when one fails. executarComando
 * builds the low-level communicator if none exists, then either reuses the stored authNum or first
 * requests a new one, and decodes the reply with the installation key. criarComunicador walks the
 * channel order, swapping the shared communicator under lock, and may return a cloud communicator
 * instead of this object. tipoConexaoDirect is changed by every creation step and selects the
 * timeout, the timestamps updated and the authNum slot used.
 */
package torlelor.viawebmobile.direct;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.GeneralSecurityException;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.config.TipoConexaoDirect;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.service.ComunicadorAlarmenet;
import torlelor.viawebmobile.service.ComunicadorBridge;
import torlelor.viawebmobile.util.ByteUtil;
import torlelor.viawebmobile.util.IpUtil;
import torlelor.viawebmobile.viaweb.BaseCampoDados;
import torlelor.viawebmobile.viaweb.IExecutaComando;

/**
 * Encapsula e gerencia a comunicação Direct.
 *
 */
public class ComunicadorDirect implements IExecutaComando {

	private InstalacaoData install;
	/**
	 * Current low-level channel. It is read and written only under lock because cancelar may run
	 * on another thread while a command is in progress.
	 */
	private IExecutaComandoDirect comunicador;
	private WeakReference<Context> context;
	private Config config;
	private Log log;
	/**
	 * Active channel type. Creation methods overwrite it, so it always names the channel of the
	 * communicator most recently built.
	 */
	private TipoConexaoDirect tipoConexaoDirect;
	/**
	 * Set by cancelar and checked after blocking steps. It is volatile because it is written from
	 * another thread.
	 */
	private volatile boolean cancelarTarefa;
	/**
	 * Set when leaving an internal channel (or IPv6 for IPv4). The untried stored address is
	 * cleared only after the replacement channel completes an authNum exchange.
	 */
	private boolean zerarEnderecoInterno;
	private boolean zerarEnderecoInternoIPv6;
	/**
	 * True once an authNum was obtained or refreshed on this channel. While true, a connection
	 * failure is rethrown instead of triggering a new authNum exchange, so the retry runs at most
	 * once.
	 */
	private boolean authNumNovo;
	/**
	 * When true, criarComunicador never ends with the Alarmenet fallback communicator.
	 */
	private boolean souFallback;
	private final Object lock = new Object();

	public ComunicadorDirect(InstalacaoData install, TipoConexaoDirect tipoConexaoDirect, boolean souFallback, Config config, Log log, Context context) {
		this.install = install;
		this.comunicador = null;
		this.tipoConexaoDirect = tipoConexaoDirect;
		this.souFallback = souFallback;
		this.authNumNovo = false;
		this.zerarEnderecoInterno = false;
		this.zerarEnderecoInternoIPv6 = false;
		this.config = config;
		this.context = new WeakReference<>(context);
		this.log = log;
		this.cancelarTarefa = false;
		// First setup cancels nothing and ignores the return value. If every option fails,
		// comunicador stays null and executarComando builds one on demand.
		criarComunicador(true);
	}

	@Override
	public BaseCampoDados executarComando(BaseCampoDados campoDadosNecessario) throws AppException {
		// Clears a cancel left over from an earlier command so it does not abort this one.
		this.cancelarTarefa = false;
		byte[] chave = install.getChave();
		if (chave == null) {
			log.write("Alarme %s nao possui chave criptografica!", install.user);
			throw new AppException(R.string.Chave_criptografica_invalida);
		}
		IExecutaComandoDirect comunicador;
		synchronized (this.lock) {
			// Copied under lock, then used unlocked, so a concurrent swap cannot change it
			// mid-command.
			comunicador = this.comunicador;
		}
		if (comunicador == null) {
			// Only reached when setup produced no communicator. The current channel type decides
			// between internal and external.
			if (tipoConexaoDirect == TipoConexaoDirect.INTERNA_IPv6 || tipoConexaoDirect == TipoConexaoDirect.INTERNA_IPv4) {
				comunicador = criarComunicadorInterno();
			} else {
				comunicador = criarComunicadorExterno();
			}
			synchronized (this.lock) {
				this.comunicador = comunicador;
			}
			// Building may block on DNS resolution, so a cancel requested meanwhile is honoured
			// before anything is sent.
			if (cancelarTarefa) {
				throw new AppException("Cancelado");
			}
		}
		// obtem o authNum salvo
		AuthNumData authNum = install.getAuthNum(tipoConexaoDirect);
		// With no valid stored authNum, the exchange runs first and then continues into sending
		// the command itself.
		if (authNum == null || !authNum.isValido()) {
			return executarComandoSemAuthNum(campoDadosNecessario, chave, comunicador);
		} else {
			return executarComandoComAuthNum(campoDadosNecessario, chave, authNum, comunicador);
		}
	}


	/**
	 * Address preference is stored IPv6, then stored IPv4, then the internal DNS name resolved now
	 * and cached in the matching family slot. The port is the internal port or 1733. Throws when a
	 * name fails to resolve, or when no address or name exists.
	 */
	private IExecutaComandoDirect criarComunicadorInterno() throws AppException {
		// A fresh internal attempt starts with no pending address clearing.
		zerarEnderecoInterno = false;
		zerarEnderecoInternoIPv6 = false;
		InetAddress enderecoConexaoIP = install.getEnderecoIPv6();
		if (enderecoConexaoIP != null) {
			tipoConexaoDirect = TipoConexaoDirect.INTERNA_IPv6;
		} else {
			enderecoConexaoIP = (InetAddress) install.getEnderecoIPv4();
			if (enderecoConexaoIP != null) {
				tipoConexaoDirect = TipoConexaoDirect.INTERNA_IPv4;
			} else {
				String dnsInterno = install.getEnderecoInt();
				if (dnsInterno != null) {
					log.write("Antes de conectar com %s, vamos resolver seu IP interno", dnsInterno);
					try {
						enderecoConexaoIP = InetAddress.getByName(dnsInterno);
						if (IpUtil.isIPv6(enderecoConexaoIP)) {
							install.setEnderecoIPv6((Inet6Address)enderecoConexaoIP);// guarda
							tipoConexaoDirect = TipoConexaoDirect.INTERNA_IPv6;
						} else {
							install.setEnderecoIPv4((Inet4Address)enderecoConexaoIP);// guarda
							tipoConexaoDirect = TipoConexaoDirect.INTERNA_IPv4;
						}
					} catch (Exception e) {
						log.write("Erro: %s nao resolveu IP interno. %s", dnsInterno, AppException.toDebugString(e));
						throw new AppException(e);
					}
				}
			}
		}
		Integer portaConexao = install.getPortaInt();
		int porta;
		if (portaConexao != null) {
			porta = portaConexao;
		} else {
			porta = 1733;
		}
		if (enderecoConexaoIP != null) {
			log.write("Criando ComunicadorDirectUDP interno para conectar com %s : %d", enderecoConexaoIP.getHostAddress(), porta);
			return new ComunicadorDirectUDP(enderecoConexaoIP, porta, getTimeout(), log);
		} else {
			log.write("Erro: sem enderecos IP/DNS internos.");
			throw new AppException(R.string.Sem_conexao_com_a_rede);
		}
	}

	
	/**
	 * Resolves the external name unless the type is already BRIDGE. A resolution failure is logged
	 * and falls through to a bridge addressed by name. Example: external port 5000 resolving to an
	 * IPv6 address is contacted on 1733. Throws only when there is no external name or the Context
	 * is gone.
	 */
	private IExecutaComandoDirect criarComunicadorExterno() throws AppException {
		String dnsExterno = install.getEnderecoExt();
		Integer portaExterno = install.getPortaExt();
		int porta = portaExterno != null ? portaExterno : 1733;
		InetAddress enderecoConexaoIP = null;
		// Skipping resolution when the type is BRIDGE forces the bridge branch below.
		if (dnsExterno != null && tipoConexaoDirect != TipoConexaoDirect.BRIDGE) {
			log.write("Antes de conectar com %s, vamos resolver seu IP externo", dnsExterno);
			try {
				enderecoConexaoIP = InetAddress.getByName(dnsExterno);
			} catch (Exception e) {
				log.write("Erro: %s nao resolveu IP externo, vamos tentar com o bridge. %s", dnsExterno, AppException.toDebugString(e));
			}
		}
		if (enderecoConexaoIP != null) {
			// com IPv6 usa sempre a porta padrao
			porta = IpUtil.isIPv6(enderecoConexaoIP) ? 1733 : porta;
			log.write("Criando ComunicadorDirectUDP externo para conectar com %s : %d", enderecoConexaoIP.getHostAddress(), porta);
			tipoConexaoDirect = TipoConexaoDirect.EXTERNA_UDP;
			return new ComunicadorDirectUDP(enderecoConexaoIP, porta, getTimeout(), log);
		} else {
			if (dnsExterno == null) {
				log.write("Erro: nao pode criar comunicador porque nao tem DNS!");
				throw new AppException(R.string.Este_alarme_nao_esta_configurado_para_acesso_pela_internet);
			} else {
				Context context = this.context.get();
				if (context == null) {
					log.write("Erro: nao pode criar comunicadorBridge porque context is null!");
					throw new AppException("Nao pode criar comunicador porque context is null");
				} else {
					log.write("Criando ComunicadorBridge para conectar com %s : %d", dnsExterno, porta);
					tipoConexaoDirect = TipoConexaoDirect.BRIDGE;
					return new ComunicadorBridge(dnsExterno, porta, getTimeout(), log, context);
				}
			}
		}
	}

	
	/**
	 * Sends an AuthNumUDP built from user and key, decodes the authNum from the reply, and stores
	 * it in the slot for the current channel type before sending the command. authNumCount counts
	 * exchanges since the last successful command; it is reset at the end of
	 * executarComandoComAuthNum.
	 */
	private BaseCampoDados executarComandoSemAuthNum(BaseCampoDados campoDadosNecessario, byte[] chave, IExecutaComandoDirect comunicador) throws AppException {
		log.write("AuthNum invalido, obtemos um novo (timeout %dms count=%d)", getTimeout(), install.authNumCount);
		comunicador.setTimeout(getTimeout());
		byte[] authNumUDPArray = new AuthNumUDP(install.user, chave).toByteArray();
		if (authNumUDPArray == null) {
			log.write("Erro: AuthNumUDP.toBytesArray() retornou null, nao temos criptografia aqui?");
			comunicador.cancelar();
			throw new AppException(R.string.Erro_interno_na_biblioteca_de_criptografia);
		}
		// Counted before sending, so exchanges that fail are included.
		install.authNumCount++;
		if (tipoConexaoDirect == TipoConexaoDirect.EXTERNA_UDP || tipoConexaoDirect == TipoConexaoDirect.BRIDGE) {
			// Timestamps here are seconds since the epoch.
			install.dataUltimaTentativaExterno = System.currentTimeMillis()/1000;
		}
		// envia e aguarda ok
		byte[] resposta = comunicador.executarComandoDirect(authNumUDPArray);
		AuthNumData authNum;
		try {
			// An undecodable reply and a reply without an authNum both end in the catch below with
			// the same error.
			AuthNumUDP authNumUDPResposta = new AuthNumUDP(resposta, 0, resposta.length, chave);
			authNum = authNumUDPResposta.authNum;
			if (authNum == null) {
				throw new Exception();
			}
			log.write("Novo authnum recebido");
			install.setAuthNum(tipoConexaoDirect, authNum);
			authNumNovo = true;
		} catch (Exception e) {
			log.write("Erro: pacote recebido invalido! %s", ByteUtil.toHexString(resposta));
			comunicador.cancelar();
			throw new AppException(R.string.Erro_de_comunicacao_com_o_alarme);
		}
		if (cancelarTarefa) {
			throw new AppException("Cancelado");
		}
		// a conexao externa funcionou: descarta o endereco interno
		if (zerarEnderecoInterno && tipoConexaoDirect == TipoConexaoDirect.EXTERNA_UDP) {
			log.write("Funcionou conexao UDP externa, queimamos o endereco interno");
			install.setEnderecoInt(null);
		}
		// a conexao interna IPv4 funcionou: descarta o endereco IPv6
		if (zerarEnderecoInternoIPv6 && tipoConexaoDirect == TipoConexaoDirect.INTERNA_IPv4) {
			log.write("Funcionou conexao UDP interna IPv4, queimamos o endereco interno IPv6");
			install.setEnderecoIPv6(null);
		}
		// Reset so later exchanges on this channel do not clear addresses again.
		zerarEnderecoInterno = false;
		zerarEnderecoInternoIPv6 = false;
		// continua o processamento com authNum novo
		return executarComandoComAuthNum(campoDadosNecessario, chave, authNum, comunicador);
	}
	

	/**
	 * The timeout is the channel timeout plus the command's own completion time, for example
	 * external UDP 3000 ms plus 2000 ms gives 5000 ms. Each valid reply carries the authNum for
	 * the next command.
	 */
	private BaseCampoDados executarComandoComAuthNum(BaseCampoDados campoDadosNecessario, byte[] chave, AuthNumData authNum, IExecutaComandoDirect comunicador) throws AppException {
		// monta o comando
		int timeout = getTimeout() + campoDadosNecessario.getCompleteTimeout();
		log.write("Com AuthNum %s, enviamos o comando %s (timeout %dms count=%d)", authNumNovo ? "novo" : "reutilizado", campoDadosNecessario.toString(), timeout, install.authNumCount);
		comunicador.setTimeout(timeout);
		byte[] campoDadosUDPArray = new CampoDadosUDP(install.user, chave, authNum, campoDadosNecessario).toByteArray();
		if (campoDadosUDPArray == null) {
			log.write("Erro: campoDadosUDP.toBytesArray() retornou null, nao temos criptografia aqui?");
			comunicador.cancelar();
			throw new AppException(R.string.Erro_interno_na_biblioteca_de_criptografia);
		}
		// envia e aguarda resposta
		byte[] resposta;
		try {
			if (tipoConexaoDirect == TipoConexaoDirect.EXTERNA_UDP || tipoConexaoDirect == TipoConexaoDirect.BRIDGE) {
				install.dataUltimaTentativaExterno = System.currentTimeMillis()/1000;
			}
			resposta = comunicador.executarComandoDirect(campoDadosUDPArray);
		} catch (AppException e) {
			// A connection failure while using a reused authNum is treated as a stale authNum: it
			// is discarded and one exchange is made. That exchange sets authNumNovo, so a second
			// failure is rethrown rather than looping.
			if (!authNumNovo && e.idString != null && e.idString == R.string.Falha_de_conexao_com_o_alarme) {
				install.setAuthNum(tipoConexaoDirect, null);
				return executarComandoSemAuthNum(campoDadosNecessario, chave, comunicador);
			} else {
				throw e;
			}
		}
		// se valida, parseia o CampoDados da resposta e retorna
		try {
			CampoDadosUDP pacoteResposta = new CampoDadosUDP(resposta, 0, resposta.length, chave);
			// Stores the next authNum from the reply and marks the channel as proven, resetting
			// the exchange count.
			install.setAuthNum(tipoConexaoDirect, pacoteResposta.authNum);
			authNumNovo = true;
			install.authNumCount = 0;
			if (tipoConexaoDirect == TipoConexaoDirect.EXTERNA_UDP || tipoConexaoDirect == TipoConexaoDirect.BRIDGE) {
				install.dataUltimoComandoExterno = System.currentTimeMillis()/1000;
			} else {
				install.dataUltimoComandoInterno = System.currentTimeMillis()/1000;
			}
			return pacoteResposta.campoDados;
		} catch (Exception e) {
			// Only affects the log: it separates a decrypted but malformed payload from one that
			// cannot be decrypted at all.
			try {
				byte[] campoDadosUDPArrayDecrypted = BasePacoteUDP.AESDecrypt(resposta, 0, resposta.length, chave);
				log.write("Erro: resposta de comando nao eh CampoDados valido! %s", ByteUtil.toHexString(campoDadosUDPArrayDecrypted));
			} catch (GeneralSecurityException e1) {
				log.write("Erro: resposta de comando nao pode ser descriptografado! %s", ByteUtil.toHexString(resposta));
			}
			throw new AppException(R.string.Erro_de_comunicacao_com_o_alarme);
		}
	}

	
	@Override
	public IExecutaComando criarComunicadorFallback(Context context) {
		return criarComunicador(false);
	}

	/**
	 * semFallback is true at first setup and false after a failure; in the false case the current
	 * communicator is cancelled and its address kept. For internal channels the order is: IPv4
	 * after a failed stored IPv6, otherwise rebuild internal, then Alarmenet if it was the last
	 * external success. After that come external UDP, a bridge by IPv6 or by name, and finally the
	 * Alarmenet fallback. Returns this whenever it replaced its own communicator, and null when no
	 * option remains.
	 */
	private IExecutaComando criarComunicador(boolean semFallback) {
		InetAddress enderecoConexaoIP = null;
		if (!semFallback) {
			IExecutaComandoDirect comunicador;
			synchronized (this.lock) {
				comunicador = this.comunicador;
			}
			if (comunicador != null) {
				log.write("Antes de tentar nova conexao, vamos cancelar comunicador %s", identifique_se(null, true));
				comunicador.cancelar();
				enderecoConexaoIP = comunicador.getEnderecoConexaoIP();
			}
			// The new channel starts without a proven authNum, so its first connection failure may
			// trigger one authNum retry.
			authNumNovo = false;
		}
		if (tipoConexaoDirect == TipoConexaoDirect.INTERNA_IPv6 || tipoConexaoDirect == TipoConexaoDirect.INTERNA_IPv4) {
			InetAddress internoIPv4 = install.getEnderecoIPv4();
			// True when the failed address equals the stored address of its own family, meaning
			// that channel was just tried. Example: failed IPv6 equals stored IPv6 and an IPv4 is
			// stored, so switch to IPv4. A failed IPv4 falls through to the external options.
			if (enderecoConexaoIP != null && enderecoConexaoIP.equals(IpUtil.isIPv6(enderecoConexaoIP) ?  install.getEnderecoIPv6() : internoIPv4)) {
				if (IpUtil.isIPv6(enderecoConexaoIP) && internoIPv4 != null) {
					zerarEnderecoInternoIPv6 = true;
					Integer portaConexao = install.getPortaInt();
					int porta = portaConexao != null ? portaConexao : 1733;
					log.write("Criando ComunicadorDirectUDP interno para conectar com %s : %d", internoIPv4.getHostAddress(), porta);
					tipoConexaoDirect = TipoConexaoDirect.INTERNA_IPv4;
					ComunicadorDirectUDP comunicadorDirectUDP = new ComunicadorDirectUDP(internoIPv4, porta, getTimeout(), log);
					synchronized (this.lock) {
						this.comunicador = comunicadorDirectUDP;
					}
					return this;
				}
			} else {
				try {
					IExecutaComandoDirect comunicadorDirect = criarComunicadorInterno();
					synchronized (this.lock) {
						this.comunicador = comunicadorDirect;
					}
					return this;
				} catch (AppException e) {
					// nao deu certo, vamos seguir para o externo
				}
			}
			// romper com conexao local
			if (!semFallback && install.temAlarmenet()) {
				long dataUltimoComandoExterno = install.dataUltimoComandoExterno != null ? install.dataUltimoComandoExterno : 0;
				long dataUltimoComandoAlarmenet = install.dataUltimoComandoAlarmenet != null ? install.dataUltimoComandoAlarmenet : 0;
				// Example: Alarmenet success at 1700 s and external at 1600 s chooses Alarmenet. A
				// missing date counts as 0.
				if (dataUltimoComandoAlarmenet > dataUltimoComandoExterno) {
					// se a ultima conexao externa bem-sucedida foi atravez do ComunicadorAlarmenet
					// usa novamente atravez do ComunicadorAlarmenet
					Context context = this.context.get();
					if (context == null) {
						log.write("Erro: nao pode criar comunicadorAlarmenet porque context is null!");
					} else {
						log.write("Ultima conexao externa foi via Cloud: criando ComunicadorAlarmenet");
						return new ComunicadorAlarmenet(install, false, config, log, context);
					}
				}
			}
			// Leaving local: the internal name is cleared only if external UDP later works. The
			// address is dropped so the external step resolves from the external name.
			this.tipoConexaoDirect = TipoConexaoDirect.EXTERNA_UDP;
			zerarEnderecoInterno = true;
			enderecoConexaoIP = null;
		}
		if (this.tipoConexaoDirect == TipoConexaoDirect.EXTERNA_UDP) {
			if (enderecoConexaoIP == null) {
				try {
					IExecutaComandoDirect comunicadorDirect = criarComunicadorExterno();
					synchronized (this.lock) {
						this.comunicador = comunicadorDirect;
					}
					return this;
				} catch (AppException e) {
					// nao deu certo, vamos seguir para o bridge
				}
			} else if (IpUtil.isIPv6(enderecoConexaoIP)) {
				Context context = this.context.get();
				if (context == null) {
					log.write("Erro: nao pode criar comunicadorBridge porque context is null!");
				} else {
					int porta = 1733;
					log.write("Criando ComunicadorBridge para conectar com %s : %d", enderecoConexaoIP.toString(), porta);
					tipoConexaoDirect = TipoConexaoDirect.BRIDGE;
					ComunicadorBridge comunicadorBridge = new ComunicadorBridge((Inet6Address)enderecoConexaoIP, porta, getTimeout(), log, context);
					synchronized (this.lock) {
						this.comunicador = comunicadorBridge;
					}
					return this;
				}
			}
		}
		// At setup this runs when the type is BRIDGE. After a failure it runs when external UDP
		// failed or could not be built. A bridge that has already failed skips to the cloud
		// fallback.
		if ((semFallback && this.tipoConexaoDirect == TipoConexaoDirect.BRIDGE) ||
				(!semFallback && this.tipoConexaoDirect == TipoConexaoDirect.EXTERNA_UDP)) {
			Context context = this.context.get();
			String dnsExterno = install.getEnderecoExt();
			if (context == null) {
				log.write("Erro: nao pode criar comunicadorBridge porque context is null!");
			} else if (dnsExterno == null) {
				log.write("Erro: nao pode criar comunicadorBridge porque nao tem DNS!");
			} else {
				Integer porta = install.getPortaExt();
				if (porta == null) {
					porta = 1733;
				}
				log.write("Criando ComunicadorBridge para conectar com %s : %d", dnsExterno, porta);
				tipoConexaoDirect = TipoConexaoDirect.BRIDGE;
				ComunicadorBridge comunicadorBridge = new ComunicadorBridge(dnsExterno, porta, getTimeout(), log, context);
				synchronized (this.lock) {
					this.comunicador = comunicadorBridge;
				}
				return this;
			}
		}
		// Last resort, skipped when this object is itself a fallback.
		if (!semFallback && install.temAlarmenet() && !souFallback) {
			Context context = this.context.get();
			if (context == null) {
				log.write("Erro: nao pode criar comunicadorAlarmenet porque context is null!");
			} else {
				log.write("Criando ComunicadorAlarmenet fallback para conectar via Cloud");
				return new ComunicadorAlarmenet(install, true, config, log, context);
			}
		}
		log.write("Erro (Direct): acabaram as opcoes de comunicacao");
		return null;
	}
	
	@Override
	public void cancelar() {
		// Set before cancelling the channel so executarComando sees it once its blocking step
		// returns.
		this.cancelarTarefa = true;
		IExecutaComandoDirect comunicador;
		synchronized (this.lock) {
			comunicador = this.comunicador;
		}
		if (comunicador != null) {
			comunicador.cancelar();
		}
	}

	@Override
	public int getTimeout() {
		int timeout;
		switch (tipoConexaoDirect) {
		case EXTERNA_UDP:
			timeout = 3000;
			break;
		case BRIDGE:
			timeout = 10000;
			break;
		default:
			timeout = 1000;
			break;
		}
		return timeout;
	}

	@Override
	public String identifique_se(Context context, boolean completo) {
		String s;
		switch (tipoConexaoDirect) {
		case EXTERNA_UDP:
			s = context != null ? context.getString(completo ? R.string.Internet : R.string.Viaweb_Direct_internet) : "externo UDP";
			break;
		case INTERNA_IPv4:
			s = context != null ? context.getString(completo ? R.string.Wifi_IPv4 : R.string.Viaweb_Direct_wifi_local) : "interno ipv4";
			break;
		case INTERNA_IPv6:
			s = context != null ? context.getString(completo ? R.string.Wifi_IPv6 : R.string.Viaweb_Direct_wifi_local) : "interno ipv6";
			break;
		default:
			IExecutaComandoDirect comunicador;
			synchronized (this.lock) {
				comunicador = this.comunicador;
			}
			if (comunicador != null && comunicador.getEnderecoConexaoIP() != null ) {
				s = context != null ? context.getString(completo ? R.string.Cloud_IPv6 : R.string.Viaweb_Cloud_IPv6) : "bridge-IPv6";
			} else {
				s = context != null ? context.getString(completo ? R.string.Cloud_DNS : R.string.Viaweb_Cloud_DNS) : "bridge-DNS";
			}
			break;
		}
		return s;
	}

	
	@Override
	public IExecutaComando criarComunicadorTeste20(Context context) {
		log.write("Comunicador Direct nao precisa realizar teste de porta externa");
		return null;
	}

}
