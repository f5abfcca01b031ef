/*
 * Runs one shared search for devices on the local networks and relays what it finds to whichever
 * screen currently owns the search. run() builds one target address per usable interface, or uses
 * only the address from the descoberta property, and gives each target a DirectNetDiscovery. All
 * searches but the first run on their own threads, and the first runs inline. The searches report
 * back through discoveryFound, discoveryError and discoveryFinish. These merge devices by serial
 * number, start one HTTP probe per serial and post events to the UI thread. The activity and
 * callbacks are held weakly and can be swapped while a search runs, and lock guards the search
 * collections and the device map.
 */
package torlelor.viawebmobile.direct;

import java.lang.ref.WeakReference;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.util.IAdotavel;
import torlelor.viawebmobile.util.IpUtil;

public class DirectDiscovery implements Runnable, IAdotavel
{
	public interface DiscoveryCallbacks
	{
		// UI
		void onDiscoveryFind(EquipamentoData novoEquip);
		// UI
		void onDiscoveryError(AppException ex);
		// UI
		void onDiscoveryFinish();
	}
	
	
	/**
	 * Held weakly, so the shared instance and the devices it remembers can be collected once
	 * nobody keeps it. getInstance then builds a new, empty one.
	 */
	private static WeakReference<DirectDiscovery> sharedInstanceRef = null;

	/**
	 * Returns the live shared instance or creates one. While an instance survives, the log passed
	 * on later calls is ignored.
	 */
	public static DirectDiscovery getInstance(Log log)
	{
		DirectDiscovery instance = null;
		if (sharedInstanceRef != null)
			instance = sharedInstanceRef.get();
		if (instance == null)
		{
			instance = new DirectDiscovery(log);
			sharedInstanceRef = new WeakReference<>(instance);
		}
		return instance;
	}
	
	
	private WeakReference<BaseActivity>	activity;
	private WeakReference<DiscoveryCallbacks>	callbacks;
	private Log log;
	/**
	 * Absolute deadline in milliseconds, set at the start of run(). discoveryFinish sleeps until
	 * it, so a completed search reports onDiscoveryFinish no earlier than 5000 ms after run began.
	 */
	private long timeTimeout;
	private ArrayList<DirectNetDiscovery> directNetDiscoveries;
	/**
	 * One HTTP probe per serial number, so a device that answers on several networks, or answers
	 * twice, is probed only once per search.
	 */
	private Map<String, DirectHttpDiscovery> directHttpDiscoveries;
	private volatile boolean cancelarTarefa;
	/**
	 * Keyed by numSerie and kept across searches until resetWifi clears it.
	 */
	public Map<String, EquipamentoData> equipamentosDescobertos;
	/**
	 * Starts true, is cleared when a search completes and is set again by resetWifi.
	 */
	public volatile boolean precisaProcurar;
	private final Object lock = new Object();
	
	
	private DirectDiscovery(Log _log)
	{
		log = _log;		
		directNetDiscoveries = new ArrayList<>();
		equipamentosDescobertos = new HashMap<>();
		directHttpDiscoveries = new HashMap<>();
		precisaProcurar = true;
		cancelarTarefa = false;
	}
	
	/**
	 * Rebinds activity and callbacks before anything else. If a search is still running, the
	 * caller adopts its remaining events instead of starting a second one. Otherwise the probe map
	 * is emptied so every device found is probed again, the cancel flag is reset, and run() starts
	 * on a new thread.
	 */
	public void iniciarProcura(BaseActivity activity, DiscoveryCallbacks callbacks)
	{
		this.activity = new WeakReference<>(activity);
		this.callbacks = new WeakReference<>(callbacks);

		activity.registrarAdotavel(this);
		
		// The list is non-empty from when run() registers its first net search until
		// discoveryFinish completes or cancelar clears it.
		if (directNetDiscoveries.size() > 0)
		{
			log.write("Descoberta ainda executando, cancelando nova mas adotando callbacks");
			return;
		}
		
		directHttpDiscoveries.clear();
		
		cancelarTarefa = false;
		Thread thread = new Thread(this, "DirectDiscovery");
		thread.start();
	}
	
	/**
	 * Used after a network change so the next search starts from nothing. When no device was ever
	 * found it returns early and leaves precisaProcurar as it is.
	 */
	public void resetWifi()
	{
		if (equipamentosDescobertos.size() == 0)
			return; // OK
		
		log.write("Reset de wifi, apague os equipamentos antigos");
		equipamentosDescobertos.clear();
		directHttpDiscoveries.clear();
		precisaProcurar = true;
	}

	
	// Atualiza lista de activities e callbacks disponíveis para damos o retorno...
	public void adotar(BaseActivity activity, DiscoveryCallbacks callbacks)
	{
		// Rebinds exactly like the start of iniciarProcura but never starts a search.
		this.activity = new WeakReference<>(activity);
		this.callbacks = new WeakReference<>(callbacks);

		activity.registrarAdotavel(this);
	}

	
	/**
	 * Acts only when the caller is the activity currently adopted, so a screen that was replaced
	 * through adotar cannot abort the search a newer screen took over. The flag is set before
	 * taking the lock so run() and the callbacks stop at their next check. Then every net and HTTP
	 * search is cancelled and dropped, and the references are cleared so late results are only
	 * logged.
	 */
	@Override
	public void cancelar(BaseActivity _activity)
	{
		WeakReference<BaseActivity> activityRef = this.activity;
		BaseActivity activity = null;
		if (activityRef != null)
			activity = activityRef.get();
		
		// When no activity is adopted, for example because it was collected, and _activity is
		// non-null, this returns without logging.
		if (activity != _activity)
		{
			if (activity != null)
				log.write("Descoberta nao sera cancelada pois ja foi adotada por outro callback");
			return;
		}
		
		log.write("Cancelando descoberta de directs");
		
		cancelarTarefa = true;
		
		synchronized (lock)
		{
			for (DirectNetDiscovery directNetDiscovery : directNetDiscoveries)
				directNetDiscovery.cancelar();
			directNetDiscoveries.clear();
		
			for (DirectHttpDiscovery directHttpDiscovery : directHttpDiscoveries.values())
				directHttpDiscovery.cancelar();
			directHttpDiscoveries.clear();
		}
		
		this.activity = null;
		this.callbacks = null;
	}
	
	@Override
	public void run()
	{
		log.write("Criando lista de redes para procurar directs");

		timeTimeout = System.currentTimeMillis() + 5000;
		
		ArrayList<InetAddress> broadcast = new ArrayList<>();
		// When the property is set, the list holds only that address and the interface scan below
		// iterates an empty enumeration.
		InetSocketAddress descoberta = DirectNetDiscovery.descoberta();
		if (descoberta != null)
			broadcast.add(descoberta.getAddress());
		
		// Obtem lista de endereços de broadcast possíveis, assim conseguimos fazer uma pesquisa UDP por interface...
		try
		{
			Enumeration<NetworkInterface> netInterfaces = descoberta != null ? Collections.<NetworkInterface>emptyEnumeration() : NetworkInterface.getNetworkInterfaces();
			while (netInterfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = netInterfaces.nextElement();
				if (networkInterface.isLoopback() || !networkInterface.isUp())
					continue;
				String interfaceName = networkInterface.getName();
				if (interfaceName != null && (interfaceName.startsWith("dummy") || interfaceName.startsWith("r_rmnet")))
					continue;
				
				// These flags keep at most one IPv4 broadcast and one IPv6 target per interface.
				// An interface with two IPv4 addresses contributes only the broadcast of the
				// first.
				boolean ipv6Incluido = false;
				boolean broadcastIncluido = false;
				
				List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
				for (InterfaceAddress interfaceAddress : interfaceAddresses)
				{
					// IPv4 addresses with a broadcast become targets. Addresses without one fall
					// to the else branch, where only IPv6 ones are used.
					InetAddress broadCastAddr = interfaceAddress.getBroadcast();					
					if (broadCastAddr != null)
					{
						log.write("Rede IPv4 encontrada: %s interface %s", interfaceAddress.getAddress().toString(), networkInterface.toString());
						if (!broadcastIncluido)
							broadcast.add(broadCastAddr);
						broadcastIncluido = true;
					}
					else
					{
						InetAddress endIntf = interfaceAddress.getAddress();
						if (IpUtil.isIPv6(endIntf))
						{
							log.write("Rede IPv6 encontrada: %s interface %s", endIntf.toString(), networkInterface.toString());
							
							if (!ipv6Incluido)
							{	// Multicast ff02::1 (todos os nos do link) nesta interface
								// The address is scoped to networkInterface, so each IPv6
								// interface gets its own target.
								InetAddress ipBroadcast = Inet6Address.getByAddress(null,
										new byte[]{-1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, networkInterface);
								broadcast.add(ipBroadcast);
							}
							ipv6Incluido = true;
						}
					}
				}
				
			}

		}
		catch (SocketException ex)
		{
			// Failing to list the interfaces ends the search with an error unless it was
			// cancelled. discoveryError also runs discoveryFinish.
			log.write("Erro: nao pode obter enderecos de broadcast! %s", AppException.toDebugString(ex));
			if (!cancelarTarefa)
				discoveryError(new AppException(ex));
			return;
		}
		catch (UnknownHostException ex)
		{
			// Nunca acontece, simplesmente nao tentamos pesquisar no broadcast que nao temos IP
		}
		
		if (cancelarTarefa)
			return;
		
		int qtosBroadcasts = broadcast.size();
		// With no targets the search finishes at once; discoveryFinish finds no busy search and
		// completes after waiting out the deadline.
		if (qtosBroadcasts == 0)
		{
			log.write("Nenhuma rede encontrada, cancelando tudo");
			discoveryFinish();
			return;
		}
		
		log.write("%d redes encontradas, vamos abrir threads para cada uma", qtosBroadcasts);
		
		// TODO - remover aguarde puroess
		WeakReference<BaseActivity> activityRef = this.activity;
		BaseActivity activity = null;
		if (activityRef != null)
			activity = activityRef.get();
		
		// Percorre as redes de tras para frente; a primeira da lista roda nesta propria thread
		for (int i = qtosBroadcasts-1; i >= 0; i--)
		{
			// Example with targets [A, B, C]: C starts on its own thread, then a 500 ms pause,
			// then B starts, another pause, then A runs inline. run() returns when A's search
			// ends.
			InetAddress ipBroadcast = broadcast.get(i);
			DirectNetDiscovery directNetDiscovery = new DirectNetDiscovery(ipBroadcast, this, log);
			synchronized (lock)
			{
				// Registered under lock so cancelar can stop it and discoveryFinish can see
				// whether it is still busy.
				directNetDiscoveries.add(directNetDiscovery);
			}
			
			// Before each search starts, waits in 500 ms steps while the activity's command
			// processing is busy. The activity was read once, before the loop.
			while (activity != null && activity.memoryStorage.commandControlProcessando())
			{
				log.write("CommandControl ainda executando, aguarde %dms", 500);
				try
				{
					Thread.sleep(500);
				}
				catch (Exception ex)
				{
				}
			}
			
			// Se foi cancelado, cancelar tudo mesmo...
			if (cancelarTarefa)
				return;
			
			if (i > 0)
			{	// Inicia em outra thread e aguarda um pouco antes da proxima
				directNetDiscovery.iniciarProcura();

				try
				{
					Thread.sleep(500);
				}
				catch (Exception e)
				{
				}
			}
			else
			{	// Ultima, faz dentro desta thread mesmo para poder ganhar tempo...
				directNetDiscovery.run();
			}
			
		}
	}
	
	
	/* * * */

	// CALLBACK thread

	// O erro vem da thread, temos que enviar para UI thread diferente de discoveryFinish
	void discoveryError(final AppException appEx)
	{
		// Each weak reference is copied into a local and read once, because cancelar may null the
		// fields from another thread. The error goes to the UI thread, then discoveryFinish runs
		// on this thread.
		WeakReference<BaseActivity> activityRef = this.activity;
		BaseActivity activity = null;
		if (activityRef != null)
			activity = activityRef.get();
		WeakReference<DiscoveryCallbacks> callbacksRef = this.callbacks;
		DiscoveryCallbacks callbacks = null;
		if (callbacksRef != null)
			callbacks = callbacksRef.get();
		if (activity != null && callbacks != null)
		{
			final DiscoveryCallbacks call = callbacks;
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					call.onDiscoveryError(appEx);	
				}
			});
			discoveryFinish();
		}
		else
			log.write("Erro: tentando retornar via onDiscoveryError mas activity ou callback is null!");
	}

	
	// CALLBACK Thread
	
	void discoveryFound(final EquipamentoData novoEquip)
	{
		// Called from net search threads. Under lock, the first sighting of a serial is stored; a
		// repeat updates the stored object and carries on with it. The UI is told only when
		// atualizarDados reports a changed address. Example: a device answers on IPv4 and then
		// IPv6; the second call adds the IPv6 address, returns true, and the UI receives the same
		// object again.
		EquipamentoData equip2 = novoEquip;
		DirectHttpDiscovery httpDiscovery;
		boolean informarInterface;

		synchronized (lock)
		{
			EquipamentoData equip1 = equipamentosDescobertos.get(equip2.numSerie);
			informarInterface = true;
			if (equip1 == null)
				equipamentosDescobertos.put(equip2.numSerie, equip2); // Salvar para um futuro uso...
			else
			{
				informarInterface = equip1.atualizarDados(equip2);
				equip2 = equip1;
			}
			
			httpDiscovery = directHttpDiscoveries.get(equip2.numSerie);
		}
		// The probe is created and started outside the first locked block, then recorded under its
		// own lock.
		if (httpDiscovery == null)
		{
			httpDiscovery = new DirectHttpDiscovery(equip2, log);
			synchronized (lock)
			{
				directHttpDiscoveries.put(equip2.numSerie, httpDiscovery);
			}
			httpDiscovery.iniciarPesquisaHttp();
		}

		if (!informarInterface)
		{
			log.write("Nenhuma informacao alterada, nao precisa informar interface");
			return;
		}
		
		WeakReference<BaseActivity> activityRef = this.activity;
		BaseActivity activity = null;
		if (activityRef != null)
			activity = activityRef.get();
		WeakReference<DiscoveryCallbacks> callbacksRef = this.callbacks;
		DiscoveryCallbacks callbacks = null;
		if (callbacksRef != null)
			callbacks = callbacksRef.get();
		if (activity != null && callbacks != null)
		{
			final DiscoveryCallbacks call = callbacks;
			// The UI receives the stored instance, which later sightings and the HTTP probe keep
			// changing.
			final EquipamentoData eq = equip2;
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					call.onDiscoveryFind(eq);	
				}
			});
		}
		else
			log.write("Erro: tentando retornar via onDiscoveryFind mas activity ou callback is null!");
	}

	
	// CALLBACK Thread
	
	void discoveryFinish()
	{
		// Called by each net search when it ends, by discoveryError, and by run() when there are
		// no targets. It completes only once no registered search reports isProcurando; earlier
		// calls just log. Completing unregisters, empties the list so iniciarProcura may start
		// again, and sleeps on the calling thread until timeTimeout. Example: start at 0 ms and
		// last search done at 1200 ms gives a 3800 ms sleep.
		WeakReference<BaseActivity> activityRef = this.activity;
		BaseActivity activity = null;
		if (activityRef != null)
			activity = activityRef.get();
		WeakReference<DiscoveryCallbacks> callbacksRef = this.callbacks;
		DiscoveryCallbacks callbacks = null;
		if (callbacksRef != null)
			callbacks = callbacksRef.get();
		if (activity != null && callbacks != null)
		{
			boolean concluido = true;
			
			synchronized (lock)
			{
				for (DirectNetDiscovery directNetDiscovery : directNetDiscoveries)
					if (directNetDiscovery.isProcurando())
					{
						concluido = false;
						break;
					}
			}
			
			if (concluido)
			{
				log.write("Todas as redes vasculhadas, concluindo discovery");
				activity.desregistrarAdotavel(this);
			
				synchronized (lock)
				{
					directNetDiscoveries.clear();
					precisaProcurar = false;
				}
				
				long tempoRestante = timeTimeout - System.currentTimeMillis();
				if (tempoRestante > 0)
				{
					try
					{
						Thread.sleep(tempoRestante);
					}
					catch (Exception ex)
					{
					}					
				}
			
				// A cancel that arrives during the sleep still suppresses onDiscoveryFinish.
				if (!cancelarTarefa)
				{
					// Agora o finalizar ja eh na UI thread...
					final DiscoveryCallbacks call = callbacks;
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							call.onDiscoveryFinish();
						}
					});
				}
			}
			else
				log.write("Ainda ha redes sendo vasculhadas, nao pode concluir discovery");
		}
		else
			log.write("Erro: tentando retornar via onDiscoveryFinish mas activity ou callback is null!");
	}


}
