/*
 * Keeps one shared, client-side cache of an installation's social logins, own devices and the
 * device records they point to, and sends change requests for them to the server on a background
 * thread. A caller first adopts the object with an installation, config, activity and callbacks.
 * Each request method then builds a JSON payload in jsonConsulta, refuses to start while another
 * request is running, and opens one thread that executes run(). run() posts the payload through
 * ComunicadorSite and merges the returned "dispositivos", "sociais" and "devices" arrays by id
 * into the SparseArrays. It then reports success or error on the activity's UI thread. cancelar
 * sets a volatile flag and drops the activity and callbacks, so a result that arrives late is
 * discarded.
 */
package torlelor.viawebmobile.service;

import android.content.Context;
import android.util.SparseArray;

import java.lang.ref.WeakReference;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.Config;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.config.TipoPermissao;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.util.IAdotavel;
import torlelor.viawebmobile.util.JsonArray;
import torlelor.viawebmobile.util.JsonObject;

// Consultar e alterar os devices e logins sociais de uma instalacao
public class GerenciarAcessos implements Runnable, IAdotavel
{
	// A intencao no momento eh haver uma instancia unica de GerenciarAcessos, e usa-la como singleton
	public static GerenciarAcessos getInstance(Log log, Context context)
	{
		GerenciarAcessos gerenciar = null;
		
		// The static reference is weak, so the instance survives only while some activity holds it
		// strongly. After it is collected, the next call builds a fresh object with empty lists
		// and jaConsultado false.
		if (sharedInstanceRef!=null)
			gerenciar = sharedInstanceRef.get();
		
		if (gerenciar==null)
		{
			gerenciar = new GerenciarAcessos(log,context);
			// Only the weak reference is stored. A caller that wants the cached lists to persist
			// must keep the returned object.
			sharedInstanceRef = new WeakReference<>(gerenciar);
		}

		return gerenciar;
	}
	// Instancia compartilhada entre todos activity
	// usando WeakReference para evitar segurar o objeto na memoria
	private static WeakReference<GerenciarAcessos> sharedInstanceRef;
	
	// Interface para notificar quando acesso terminar de carregar
	public interface GerenciarAcessosCallbacks
	{
		/**
		 * Called through runOnUiThread on the adopting activity, after processando has already
		 * been set back to false.
		 */
		void onGerenciarAcessosSuccess();
		
		/**
		 * Also runs on the UI thread. When a request is cancelled, failures are not reported here.
		 */
		void onGerenciarAcessosError (AppException erro);
	}
	
	/**
	 * Compared by reference in adotar. A different object clears the cached lists even if it
	 * describes the same installation.
	 */
	public InstalacaoData install;
	/**
	 * Keyed by the id that SocialData.getID reads from each server entry. Set to null when a
	 * response has no "sociais" array.
	 */
	public SparseArray<SocialData> sociais;
	/**
	 * Keyed by the id from AcessoData.getID. An entry exists only if a DispositivoData with that
	 * same id is present in dispositivos.
	 */
	public SparseArray<AcessoData> devices;
	public SocialData socialCurrentUser;
	
	/**
	 * Setado para true ao iniciar uma consulta. Serve para evitar fazer uma nova consulta sem necessidade para reiniciar a tela.
	 */
	public boolean jaConsultado = false;
	
	/**
	 * Both references are weak so the long-lived instance does not keep a destroyed activity
	 * alive. cancelar sets both to null.
	 */
	private WeakReference<BaseActivity> activity; // activity que iniciou o metodo
	private WeakReference<GerenciarAcessosCallbacks> callbacks;
	private Config config; // configuracao atual do usuario
	private final ComunicadorSite comunicador;
	private final Log log; // arquivo de log
	
	/**
	 * Overwritten by each request method and read by run() on the worker thread. The processando
	 * check keeps a new payload from replacing one that is still in use.
	 */
	private JsonObject jsonConsulta; // json a ser consultado
	/**
	 * Volatile because cancelar writes it on the UI thread while run() reads it on the worker
	 * thread.
	 */
	private volatile boolean cancelarTarefa; // sinaliza para cancelar tarefa em andamento
	/**
	 * Set to true by abrirThread. It is reset only by the error or success helpers or by the
	 * cancellation branches in run(), so every request method is refused until the worker
	 * finishes.
	 */
	private boolean processando = false; // indica que a thread esta em andamento
	/**
	 * Rebuilt first in run() so that social and device entries can look up their DispositivoData
	 * by id.
	 */
	private SparseArray<DispositivoData> dispositivos; // DispositivosData referenciado pelos SocialData
	
	// Construtor - apenas pode ser usado internamente
	private GerenciarAcessos(Log log, Context context)
	{
		// One communicator per instance. cancelar also cancels it, which interrupts the request
		// that is running.
		comunicador = new ComunicadorSite(log,context);
		this.log = log;
		cancelarTarefa = false;
	}
	
	/**
	 * Se a instalacao for diferente da atual, o objeto vai ser limpado e vai ser necessario recarregar o objeto com uma nova consulta
	 */
	public void adotar(InstalacaoData instalacao,
	                   Config config,
	                   BaseActivity activityAdotou,
	                   GerenciarAcessosCallbacks callbacks)
	{
		// Clears the data when the installation goes from set to null, or when it changes to a
		// different non-null object. Passing the same object, or null when nothing was set, keeps
		// the cache and jaConsultado.
		if ((instalacao==null && this.install!=null) ||
			(instalacao!=null && instalacao != this.install))
		{
			if (this.sociais!=null)
				this.sociais.clear();
			
			if (this.devices!=null)
				this.devices.clear();
			
			if (this.dispositivos!=null)
				this.dispositivos.clear();
			
			jaConsultado = false; // se os dados foram limpados, nao pode indicar que ja foram atualizados
		}
		
		// The installation and config are always replaced, even when the activity is the same.
		this.install = instalacao;
		this.config = config;
		// The adoptable is registered only when the activity changes, so it is not registered
		// twice. Note that callbacks passed again by the same activity are not stored.
		if (this.activity==null || this.activity.get()!=activityAdotou)
		{
			this.activity = new WeakReference<>(activityAdotou);
			this.callbacks = new WeakReference<>(callbacks);
			
			// Avisar a activity atual para fazer cancelar este objeto quando a activity for destruida ou o metodo cancelar for invocado
			activityAdotou.registrarAdotavel(this);
		}
	}
	
	private void abrirThread()
	{
		// All three flags are set before start(). A second request made right after this sees
		// processando true, and a stale cancellation from an earlier run is cleared.
		jaConsultado = true;
		processando = true;
		cancelarTarefa = false;
		// IMPORTANTE: nao iniciar mais de uma thread; processando impede uma nova consulta enquanto esta executa
		new Thread(this,"GerenciarAcessos").start();
	}
	
	/**
	 * Read from the UI thread while the worker thread may still be changing the value.
	 */
	public boolean estaProcessando()
	{
		return processando;
	}

	/**
	 * Does not need an adopted installation. The payload is just the social JSON plus this app's
	 * FCM token.
	 */
	public boolean consultarMeusDevices()
	{
		if (processando || this.config==null | this.activity==null || this.callbacks==null)
		{
			this.log.write ("ERRO: GerenciarAcessos ainda executando ou nao adotado!");
			return false;
		}

		this.jsonConsulta = this.config.gerarJSONSocial();
		this.jsonConsulta.put("token", this.config.tokenFCM);
		
		abrirThread();
		return true;
	}
	
	/**
	 * Requires an installation and sends its user under "instalacao", so the server returns that
	 * installation's accesses.
	 */
	public boolean consultarAcessos()
	{
		if (processando || this.config==null | this.install==null || this.activity==null || this.callbacks==null)
		{
			this.log.write ("ERRO: GerenciarAcessos ainda executando ou nao adotado!");
			return false;
		}
		
		this.jsonConsulta = this.config.gerarJSONSocial();
		this.jsonConsulta.put("token", this.config.tokenFCM);
		this.jsonConsulta.put("instalacao", this.install.user);
		
		abrirThread();
		return true;
	}

	/**
	 * "instalacao" is sent only when an installation is adopted, so the rename also works with no
	 * installation selected.
	 */
	public boolean alterarNomeDevice(String nome)
	{
		if (processando || this.config==null | this.activity==null || this.callbacks==null)
		{
			this.log.write ("ERRO: GerenciarAcessos ainda executando ou nao adotado!");
			return false;
		}

		this.jsonConsulta = this.config.gerarJSONSocial();
		if (this.install != null)
			this.jsonConsulta.put("instalacao", this.install.user);
		this.jsonConsulta.put("token", this.config.tokenFCM);
		this.jsonConsulta.put("nome", nome);

		abrirThread();
		return true;
	}

	/**
	 * idUser 0 means the key is omitted. The target device's token and system go under
	 * tokenAlterar and sistemaAlterar, while "token" is always this app's own FCM token. acesso
	 * and its dispositivo must not be null.
	 */
	public boolean habilitarNotificacao(boolean notificacao, int idUser, AcessoData acesso)
	{
		if (processando || this.config==null | this.activity==null || this.callbacks==null)
		{
			this.log.write ("ERRO habilitarNotificacao: GerenciarAcessos ainda executando ou nao adotado!");
			return false;
		}

		this.jsonConsulta = this.config.gerarJSONSocial();
		if (this.install!=null)
			this.jsonConsulta.put("instalacao", this.install.user);
		if (idUser!=0)
			this.jsonConsulta.put("idUser", idUser);
		this.jsonConsulta.put("tokenAlterar", acesso.dispositivo.token);
		this.jsonConsulta.put("sistemaAlterar", acesso.dispositivo.sistema);
		this.jsonConsulta.put("notificacao", notificacao);
		this.jsonConsulta.put("token", this.config.tokenFCM);

		abrirThread();
		return true;
	}

	/**
	 * Uses the same target-device keys as habilitarNotificacao, but sends the "loginBloqueado"
	 * flag and no idUser.
	 */
	public boolean bloquearLogin(boolean bloqueado, AcessoData acesso)
	{
		if (processando || this.config==null | this.activity==null || this.callbacks==null)
		{
			this.log.write ("ERRO: GerenciarAcessos ainda executando ou nao adotado!");
			return false;
		}

		this.jsonConsulta = this.config.gerarJSONSocial();
		if (this.install != null)
			this.jsonConsulta.put("instalacao", this.install.user);
		this.jsonConsulta.put("tokenAlterar", acesso.dispositivo.token);
		this.jsonConsulta.put("sistemaAlterar", acesso.dispositivo.sistema);
		this.jsonConsulta.put("loginBloqueado", bloqueado);
		this.jsonConsulta.put("token", this.config.tokenFCM);

		abrirThread();
		return true;
	}

	/**
	 * Only entries that are both logado and marked excluir are sent. If devices is null or nothing
	 * qualifies, the method logs and returns false without starting a thread or calling any
	 * callback.
	 */
	public boolean excluirDevices()
	{
		if (processando || this.config==null | this.activity==null || this.callbacks==null)
		{
			this.log.write ("ERRO: GerenciarAcessos ainda executando ou nao adotado!");
			return false;
		}

		this.jsonConsulta = this.config.gerarJSONSocial();

		// array de devices para excluir
		JsonArray jsonDevices = new JsonArray();
		if (this.devices != null)
		for (int index = this.devices.size()-1; index >= 0; index--)
		{
			AcessoData device = this.devices.valueAt(index);
			if (device.logado && device.excluir)
			{
				JsonObject jsonDevice = new JsonObject();
				jsonDevice.put("token", device.dispositivo.token);
				jsonDevice.put("sistema", device.dispositivo.sistema);
				jsonDevices.put(jsonDevice);
			}
		}

		// For example, three cached devices with just one marked excluir but not logado give an
		// empty array, and the method stops here.
		if (jsonDevices.length() == 0)
		{
			this.log.write ("ExcluirDevices invocado, mas nao havia nenhum device proprio marcado para exclusao!");
			return false;
		}
		this.jsonConsulta.put("dispsExcluir", jsonDevices);

		this.jsonConsulta.put("token", this.config.tokenFCM);

		abrirThread();
		return true;
	}
	
	/**
	 * idUser is added only when a social entry is given. Otherwise the invite carries only the
	 * installation and the destination email.
	 */
	public boolean emailConviteAcesso(String destEmail, SocialData social)
	{
		if (processando || this.config==null | this.install==null || this.activity==null || this.callbacks==null)
		{
			this.log.write ("ERRO: GerenciarAcessos ainda executando ou nao adotado!");
			return false;
		}
		
		this.jsonConsulta = this.config.gerarJSONSocial();
		this.jsonConsulta.put("instalacao", this.install.user);
		
		if (social!=null)
		   this.jsonConsulta.put("idUser", social.idUser);
		
		this.jsonConsulta.put("emailConvite", destEmail);
		
		this.jsonConsulta.put("token", this.config.tokenFCM);
		
		abrirThread();
		return true;
	}
	
	/**
	 * social must not be null. novoNivel is sent as is under "permissoes", with no range check
	 * here.
	 */
	public boolean setNivelAcesso(int novoNivel, SocialData social)
	{
		if (processando || this.config==null | this.install==null || this.activity==null || this.callbacks==null)
		{
			this.log.write ("ERRO: GerenciarAcessos ainda executando ou nao adotado!");
			return false;
		}
		
		this.jsonConsulta = this.config.gerarJSONSocial();
		this.jsonConsulta.put("instalacao", this.install.user);
		this.jsonConsulta.put("idUser", social.idUser);
		
		this.jsonConsulta.put("permissoes", novoNivel);
		
		this.jsonConsulta.put("token", this.config.tokenFCM);
		
		abrirThread();
		return true;
	}
	
	public boolean setPosicaoSenhaSocial(SocialData social)
	{
		if (this.processando || this.config==null | this.install==null || this.activity==null || this.callbacks==null)
		{
			this.log.write ("ERRO: GerenciarAcessos ainda executando ou nao adotado!");
			return false;
		}
		
		this.jsonConsulta = this.config.gerarJSONSocial();
		this.jsonConsulta.put("instalacao", this.install.user);
		this.jsonConsulta.put("idUser", social.idUser);

		// A null position is sent as 0.
		this.jsonConsulta.put("posicaoUsuario", social.posicaoUsuario != null ? social.posicaoUsuario : 0);

		this.jsonConsulta.put("token", this.config.tokenFCM);
		
		abrirThread();
		return true;
	}
	
	public boolean setSenhaSocial(String novaSenha, SocialData social)
	{
		if (this.processando || this.config==null | this.install==null || this.activity==null || this.callbacks==null)
		{
			this.log.write ("ERRO: GerenciarAcessos ainda executando ou nao adotado!");
			return false;
		}
		
		this.jsonConsulta = this.config.gerarJSONSocial();
		this.jsonConsulta.put("instalacao", this.install.user);
		this.jsonConsulta.put("idUser", social.idUser);

		this.jsonConsulta.put("posicaoUsuario", social.posicaoUsuario != null ? social.posicaoUsuario : 0);

		// A null password asks the server to delete it. Any other value is stored encrypted by
		// putStringAES under "senhaArme".
		if (novaSenha == null)
			this.jsonConsulta.put("apagarSenha", true);
		else
			this.jsonConsulta.putStringAES("senhaArme", novaSenha, this.log);
		
		this.jsonConsulta.put("token", this.config.tokenFCM);
		
		abrirThread();
		return true;
	}
	
	public boolean copiarConfigsSocial(SocialData social)
	{
		if (this.processando || this.config==null | this.install==null || this.activity==null || this.callbacks==null)
		{
			this.log.write ("ERRO: GerenciarAcessos ainda executando ou nao adotado!");
			return false;
		}
		
		this.jsonConsulta = this.config.gerarJSONSocial();
		this.jsonConsulta.put("instalacao", this.install.user);
		this.jsonConsulta.put("idUser", social.idUser);
		// Sends the numeric flag 1, not a boolean, for the copy request.
		this.jsonConsulta.put("copiarConfigs", 1);
		this.jsonConsulta.put("token", this.config.tokenFCM);
		
		abrirThread();
		return true;
	}
	
	/**
	 * Sends the adopted installation together with the destination's user under
	 * "instalacaoCopiar". destino must not be null.
	 */
	public boolean copiarConfigsAlarme(InstalacaoData destino)
	{
		if (this.processando || this.config==null | this.install==null || this.activity==null || this.callbacks==null)
		{
			this.log.write ("ERRO: GerenciarAcessos ainda executando ou nao adotado!");
			return false;
		}
		
		this.jsonConsulta = this.config.gerarJSONSocial();
		this.jsonConsulta.put("instalacao", this.install.user);
		this.jsonConsulta.put("instalacaoCopiar", destino.user);
		this.jsonConsulta.put("token", this.config.tokenFCM);
		
		abrirThread();
		return true;
	}



	/**
	 * Same shape as habilitarNotificacao, but it requires an installation and sends the
	 * "instBloqueado" flag.
	 */
	public boolean bloquearAcessoDevice(boolean bloquear, int idUser, AcessoData device)
	{
		if (this.processando || this.config==null | this.install==null || this.activity==null || this.callbacks==null)
		{
			this.log.write ("ERRO: GerenciarAcessos ainda executando ou nao adotado!");
			return false;
		}

		this.jsonConsulta = this.config.gerarJSONSocial();
		this.jsonConsulta.put("instalacao", this.install.user);

		if (idUser != 0)
			this.jsonConsulta.put("idUser", idUser);

		this.jsonConsulta.put("tokenAlterar", device.dispositivo.token);
		this.jsonConsulta.put("sistemaAlterar", device.dispositivo.sistema);

		this.jsonConsulta.put("instBloqueado", bloquear);

		this.jsonConsulta.put("token", this.config.tokenFCM);

		abrirThread();
		return true;
	}



	/**
	 * Unlike the other methods, the permission and login failures below are reported through
	 * onGerenciarAcessosError. The empty-selection case only logs and returns false.
	 */
	public boolean excluirAcessos()
	{
		if (this.processando || this.config==null | this.install==null || this.activity==null || this.callbacks==null)
		{
			this.log.write ("ERRO: GerenciarAcessos ainda executando ou nao adotado!");
			return false;
		}
		
		// Requires the BLOQUEIO_DISPS permission on the adopted installation before anything is
		// sent.
		if (!this.install.getPermissao(TipoPermissao.BLOQUEIO_DISPS))
		{
			this.log.write ("ERRO: Usuario nao eh Administrador do alarme %s", this.install.user);
			gerenciarAcessosError(new AppException(R.string.Alteracao_restrita_aos_administradores_do_alarme));
			return false;
		}
		
		if (LoginSocialManager.idSocial==null)
		{
			this.log.write ("ERRO: Usuario ainda nao logou!");
			gerenciarAcessosError(new AppException(R.string.Faca_um_login_para_poder_modificar_os_acessos));
			return false;
		}
		
		this.jsonConsulta = this.config.gerarJSONSocial();
		this.jsonConsulta.put("instalacao", this.install.user);

		// array de social para excluir
		JsonArray jsonSociais = new JsonArray();
		if (this.sociais!=null)
			for (int idx = this.sociais.size()-1; idx >= 0; idx--)
			{
				SocialData social = this.sociais.valueAt(idx);
				if (social.excluir)
					jsonSociais.put(social.idUser);
			}

		// array de devices para excluir
		JsonArray jsonDevices = new JsonArray();
		if (this.devices!=null)
		for (int index = this.devices.size()-1; index >= 0; index--)
		{
			AcessoData device = this.devices.valueAt(index);
			if (device.excluir)
			{
				JsonObject jsonDevice = new JsonObject();
				jsonDevice.put("token", device.dispositivo.token);
				jsonDevice.put("sistema", device.dispositivo.sistema);
				jsonDevices.put(jsonDevice);
			}
		}

		// Each array is added only when it is non-empty. For example, two sociais marked and no
		// devices sends only "idsUserExcluir".
		if (jsonSociais.length() == 0 && jsonDevices.length() == 0)
		{
			this.log.write ("ExcluirAcessos invocado, mas nao havia nenhum login social ou device marcado para exclusao!");
			return false;
		}

		if (jsonSociais.length() > 0)
			this.jsonConsulta.put("idsUserExcluir", jsonSociais);
		if (jsonDevices.length() > 0)
			this.jsonConsulta.put("dispsExcluir", jsonDevices);
		this.jsonConsulta.put("token", this.config.tokenFCM);
		
		abrirThread();
		return true;
	}
	
	// Sinaliza para cancelar uma operacao em andamento (cancelamento do lado do cliente)
	@Override
	public void cancelar (BaseActivity activity)
	{
		// Acts only if the given activity is the one that adopted this object. Otherwise it
		// returns, and logs only when some other activity currently owns it.
		BaseActivity activityAtual = this.activity!=null ? this.activity.get() : null;
		
		if (activityAtual!=activity)
		{
			if (activityAtual!=null)
				this.log.write ("GerenciarAcessos nao sera cancelado pois ja foi adotado por outro callback");

			return;
		}
		
		log.write("Cancelando GerenciarAcessos");
		// The flag is set first, so run() drops the result. Clearing the activity and callbacks
		// makes the helpers log and return if the worker gets past its checks. processando stays
		// true until the thread ends.
		this.cancelarTarefa = true;
		this.activity = null; 
		this.callbacks = null;		
		this.comunicador.cancelar();
	}

	@Override
	public void run()
	{
		this.log.write("Gerando consulta para GerenciarAcessos");
		JsonObject json;
		
		try
		{
			// Processar
			json = this.comunicador.gerenciarAcessos(this.jsonConsulta);
		}

		catch (AppException e)
		{
			// A failure after cancellation is not reported, but processando is still reset so new
			// requests are accepted.
			if (!this.cancelarTarefa)
				gerenciarAcessosError(e);
			
			processando = false;
			return;
		}
		
		// Checked again after the blocking call returns, because cancelar may have run while it
		// was waiting.
		if (this.cancelarTarefa)
		{
			processando = false;
			return;
		}
		
		//
		// Processar dispositivos
		//
		JsonArray dispositivos = json.getArray("dispositivos");
		if (dispositivos != null)
		{
			if (this.dispositivos==null)
				this.dispositivos = new SparseArray<>();

			// Mark and sweep: existing entries are marked unrevised, entries in the response are
			// reloaded in place or created, and unmarked ones are then removed. For example, a
			// cache of ids 3 and 7 with a response of 7 and 9 keeps the same object for 7, adds 9
			// and removes 3.
			log.write ("GerenciarAcessos retornou %d dispositivos!", dispositivos.length());
			
			// Comecar a varredura zerando o revisado. No fim da lista de processados, todos os dispositivos nao revisados sao excluidos
			for (int index = this.dispositivos.size()-1; index >= 0; index--)
		      this.dispositivos.valueAt(index).revisado = false;
			
			// Identificar os dispositivos
			for (int index = dispositivos.length()-1; index >= 0; index--)
			{
				JsonObject dispositivoJson = dispositivos.getObjectAt(index);
				Integer id = null;
				if (dispositivoJson!=null)
					id = DispositivoData.getID(dispositivoJson);
				
				// Entries that are not objects or have no id are skipped. They never mark an
				// existing entry, so they cannot keep it from being swept.
				if (dispositivoJson==null || id==null)
					continue; // Ignorar dispositivo invalido

				DispositivoData dispositivo = this.dispositivos.get(id);
				if (dispositivo==null)
				{
					// Adicionar o dispositivo ainda nao detectado
					dispositivo = new DispositivoData(id);
					this.dispositivos.put(id, dispositivo);
				}
				
				dispositivo.reloadJSON(dispositivoJson); // Atualizar os dados do dispositivo
				// Marks the entry so the sweep below keeps it. The sweep walks from the end so
				// that removeAt does not shift entries it has not visited yet.
				dispositivo.revisado = true;
			}
			
			// Tratar os dispositivos que nao estavam na lista devolvida pelo servidor
			for (int idx = this.dispositivos.size()-1; idx >= 0; idx--)
				if (!this.dispositivos.valueAt(idx).revisado)
					this.dispositivos.removeAt(idx);
		}
		else
		{
			// A missing array drops the whole map, not just its contents. The sociais and devices
			// sections below then get null for their lookups.
			this.dispositivos = null;
			log.write ("GerenciarAcessos retornou nenhum dispositivo");
		}

		//
		// Processar logins sociais
		//
		JsonArray sociais = json.getArray("sociais");
		if (sociais != null)
		{
			if (this.sociais==null)
				this.sociais = new SparseArray<>();

			log.write ("GerenciarAcessos retornou %d usuarios sociais!", sociais.length());
			
			// Comecar a varredura zerando o revisado. No fim da lista de processados, todos os usuarios sociais nao revisados sao excluidos
			for (int index = this.sociais.size()-1; index >= 0; index--)
		      this.sociais.valueAt(index).revisado = false;
			
			// Identificar os usuarios sociais
			for (int index = sociais.length()-1; index >= 0; index--)
			{
				JsonObject socialJson = sociais.getObjectAt(index);
				Integer id = null;
				if (socialJson!=null)
					id = SocialData.getID(socialJson);
				
				if (socialJson==null || id==null)
					continue; // Ignorar usuario social invalido

				SocialData social = this.sociais.get(id);
				if (social==null)
				{
					// Adicionar o usuario social ainda nao detectado
					social = new SocialData(id);
					this.sociais.put(id, social);
				}
				
				// Passes the freshly merged dispositivos so each social entry can link to the
				// shared DispositivoData objects. This is why the devices section runs first.
				social.reloadJSON(socialJson, this.dispositivos); // Atualizar os dados do usuario social
				social.revisado = true;
			}
			
			// Tratar os usuarios sociais que nao estavam na lista devolvida pelo servidor
			for (int idx = this.sociais.size()-1; idx >= 0; idx--)
				if (!this.sociais.valueAt(idx).revisado)
					this.sociais.removeAt(idx);
		}
		else
		{
			this.sociais = null;
			log.write ("GerenciarAcessos retornou nenhum usuario social");
		}

		//
		// Processar dispositivos proprios e nao logados em sociais
		//
		JsonArray devices = json.getArray("devices");
		if (devices != null)
		{
			if (this.devices==null)
				this.devices = new SparseArray<>();

			log.write ("GerenciarAcessos retornou %d dispositivos proprios e nao logados!", devices.length());

			// Comecar a varredura zerando o revisado. No fim da lista de processados, todos os devices nao revisados sao excluidos
			for (int index = this.devices.size()-1; index >= 0; index--)
				this.devices.valueAt(index).revisado = false;

			// Identificar os devices
			for (int index = devices.length()-1; index >= 0; index--)
			{
				JsonObject deviceJson = devices.getObjectAt(index);
				Integer id = null;
				DispositivoData dispositivo = null;

				if (deviceJson!=null)
					id = AcessoData.getID(deviceJson);

				// A device entry is kept only when a DispositivoData with the same id exists. If
				// dispositivos is null, every entry is skipped and the sweep then empties devices.
				if (id!=null && this.dispositivos != null)
					dispositivo = this.dispositivos.get(id);

				if (deviceJson==null || id==null || dispositivo==null)
					continue; // Ignorar device invalido, ou sem dispositivo correspondente preenchido

				AcessoData device = this.devices.get(id);
				if (device==null)
				{
					// Adicionar o device ainda nao detectado
					device = new AcessoData(dispositivo);
					this.devices.put(id, device);
				}

				device.reloadJSON(deviceJson); // Atualizar os dados do device
				device.revisado = true;
			}

			// Tratar os devices que nao estavam na lista de devices proprios e nao logados
			for (int idx = this.devices.size()-1; idx >= 0; idx--)
				if (!this.devices.valueAt(idx).revisado)
					this.devices.removeAt(idx);
		}
		else
		{
			this.devices = null;
			log.write ("GerenciarAcessos retornou nenhum dispositivo proprio / nao logado");
		}

		// Disparar o evento de conclusao para o metodo que estava esperando este resultado
		gerenciarAcessosSuccess();
	}
	
	private void gerenciarAcessosError(final AppException erro)
	{
		// Reset before the receiver check, so a missing activity or callback does not block later
		// requests. It may run on the worker thread or, from excluirAcessos, on the UI thread.
		processando = false;
		
		// The weak references are read once into finals, so a concurrent cancelar cannot clear
		// them between the null check and the posted lambda.
		final BaseActivity activityAtual = this.activity!=null ? this.activity.get() : null;
		final GerenciarAcessosCallbacks callbacksAtual = this.callbacks!=null ? this.callbacks.get() : null;
		
		if (activityAtual==null||callbacksAtual==null)
		{
			this.log.write("Erro: tentando retornar via onGerenciarAcessosError mas activity ou callback is null!");
			return;
		}
		
		activityAtual.runOnUiThread(() -> callbacksAtual.onGerenciarAcessosError(erro));
	}
	
	private void gerenciarAcessosSuccess()
	{
		processando = false;
		
		// Same capture as in the error path. The callback is posted to the UI thread because run()
		// calls this method from the worker thread.
		final BaseActivity activityAtual = this.activity!=null ? this.activity.get() : null;
		final GerenciarAcessosCallbacks callbacksAtual = this.callbacks!=null ? this.callbacks.get() : null;
		
		if (activityAtual==null||callbacksAtual==null)
		{
			this.log.write("Erro: tentando retornar via onGerenciarAcessosSuccess mas activity ou callback is null!");
			return;
		}

		activityAtual.runOnUiThread(callbacksAtual::onGerenciarAcessosSuccess);
	}
}
