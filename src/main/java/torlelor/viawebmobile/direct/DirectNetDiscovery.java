/*
 * Sends one identification request over UDP to a single broadcast or multicast address, then reads
 * replies until receive returns null. Each reply that parses becomes an EquipamentoData passed to
 * DirectDiscovery.discoveryFound. When it ends normally it calls discoveryFinish, and on an
 * AppException it calls discoveryError, neither of them if cancelled. procurando is read by
 * discoveryFinish from other threads, so it is accessed under lock. The owner is held weakly and
 * nulled on cancel so late replies reach no one.
 */
package torlelor.viawebmobile.direct;

import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import torlelor.viawebmobile.comunicacao.ComunicadorUDP;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;
import torlelor.viawebmobile.util.ICancelavel;

class DirectNetDiscovery implements Runnable, ICancelavel
{
	private InetAddress broadcast;
	
	private WeakReference<DirectDiscovery> directDiscovery;
	private ComunicadorUDP comunicadorUDP;
	private Log log;
	private boolean procurando;

	private volatile boolean cancelarTarefa;

	private final Object lock = new Object();
	
	DirectNetDiscovery(InetAddress _broadcast, DirectDiscovery _directDiscovery, Log _log)
	{
		comunicadorUDP = new ComunicadorUDP(_log);
		broadcast = _broadcast;
		directDiscovery = new WeakReference<>(_directDiscovery);
		log = _log;
		procurando = false;
		cancelarTarefa = false;
	}
	
	
	/**
	 * Setting viawebmobile.descoberta (system property) = "host:porta": the search asks only that
	 * address and port, a stand-in on this machine. Unset: the broadcasts, port 1733.
	 */
	static InetSocketAddress descoberta()
	{
		String s = System.getProperty("viawebmobile.descoberta");
		// Splits at the last colon, so a host written with colons keeps all but the final one. A
		// value with no colon or a non-numeric port throws.
		return s == null ? null : new InetSocketAddress(s.substring(0, s.lastIndexOf(':')), Integer.parseInt(s.substring(s.lastIndexOf(':') + 1)));
	}

	/**
	 * The same port is the destination of the request and the port stored in each device found.
	 */
	private static int porta()
	{
		InetSocketAddress descoberta = descoberta();
		return descoberta != null ? descoberta.getPort() : 1733;
	}

	void iniciarProcura()
	{
		// Set before the thread starts, so discoveryFinish counts this search as busy from the
		// moment it is launched.
		procurando = true;
		Thread thread = new Thread(this);
		thread.start();
	}
	
	boolean isProcurando()
	{
		synchronized (lock)
		{
			return procurando;		
		}
	}
	
	@Override
	public void cancelar()
	{
		log.write("Cancelando procura na rede %s", broadcast.getHostAddress());
		cancelarTarefa = true;
		// Dropping the owner means a reply already being handled finds no DirectDiscovery to
		// report to.
		directDiscovery = null;
		comunicadorUDP.cancelar();
	}
	
	
	@Override
	public void run()
	{
		Thread.currentThread().setName("DirectNetDiscovery-" + broadcast.getHostAddress());
		
		synchronized (lock)
		{
			procurando = true;
		}
		
		log.write("Iniciando procura de directs, enviando pacote de request ID");
		
		byte[] buffer = new IdentificacaoUDP().toByteArray();
		
		try
		{
			comunicadorUDP.enviar(buffer, broadcast, porta(), true, 5000);
			
			if (cancelarTarefa)
			{
				synchronized (lock)
				{
					procurando = false;
				}
				return;
			}
			
			DatagramPacket recebido = null;

			for (;;)
			{
				recebido = comunicadorUDP.receber();
				
				if (cancelarTarefa)
				{
					synchronized (lock)
					{
						procurando = false;
					}
					return;
				}

				// A null from receber ends the loop and the search finishes normally.
				if (recebido == null)
					break;
					
				log.write("Dados recebidos, vamos ver o que eh");
				
				// A reply that fails to parse or to build a device is logged as hex and skipped,
				// and listening continues.
				try
				{
					IdentificacaoUDP identificacao = new IdentificacaoUDP(recebido.getData(), recebido.getOffset(), recebido.getLength());
					
					WeakReference<DirectDiscovery> discoveryRef = directDiscovery;
					DirectDiscovery interfaceIntf = null;
					if (discoveryRef != null)
						interfaceIntf = discoveryRef.get();
					
					InetAddress endWork = recebido.getAddress();			
					
					EquipamentoData equipamentoData = identificacao.criarEquipamento(endWork, porta());
					
					log.write("Equipamento %s %s encontrado, avisando interface", equipamentoData.numSerie, endWork.getHostAddress());
					
					if (interfaceIntf != null)
						interfaceIntf.discoveryFound(equipamentoData);
				}
				catch (Exception ex)
				{
					log.write("Pacote invalido! Descarta e continua: %s", ByteUtil.toHexString(recebido.getData(), recebido.getOffset(), recebido.getLength()));
				}
			}
					
			// procurando is cleared before discoveryFinish is called, so this search no longer
			// counts as busy there.
			comunicadorUDP.cancelar();
			synchronized (lock)
			{
				procurando = false;
			}
	
			// Busca encerrada...
			WeakReference<DirectDiscovery> discoveryRef = directDiscovery;
			DirectDiscovery interfaceIntf = null;
			if (discoveryRef != null)
				interfaceIntf = discoveryRef.get();
			if (!cancelarTarefa && interfaceIntf != null)
				interfaceIntf.discoveryFinish();
		}
		catch (AppException ex)
		{
			synchronized (lock)
			{
				procurando = false;
			}
			
			WeakReference<DirectDiscovery> discoveryRef = directDiscovery;
			DirectDiscovery interfaceIntf = null;
			if (discoveryRef != null)
				interfaceIntf = discoveryRef.get();
			if (!cancelarTarefa && interfaceIntf != null)
				interfaceIntf.discoveryError(ex);
		}
	}
}
