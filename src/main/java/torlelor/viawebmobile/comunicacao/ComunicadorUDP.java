package torlelor.viawebmobile.comunicacao;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.IpUtil;

/** Comunicacao UDP para IPv4 e IPv6
 */
public class ComunicadorUDP
{
	private DatagramSocket socket;
	private int timeoutReceive = 0;
	private volatile boolean cancelarTarefa;
	private final Object lock = new Object();
	protected Log log;

	public ComunicadorUDP( Log log )
	{
		this.log = log;
		cancelarTarefa = false;
	}
	
	/** Enviar pacote udp para um determinado endereco.
	@param broadcastForDiscovery = Habilitar broadcast se for descoberta de rede, é um recurso do UDP
	@throws AppException */	
	public void enviar( byte[] dados, InetAddress server, int porta, boolean broadcastForDiscovery, int timeoutRecepcao ) throws AppException
	{
		// Abre um novo socket se nao houver um ou se a tarefa foi cancelada
		if ( socket == null || cancelarTarefa )
		{
			try
			{
				final DatagramSocket ipv4 = new DatagramSocket();
				synchronized( lock )
				{
					socket = ipv4;
					cancelarTarefa = false;
				}
			}
			catch ( SocketException e )
			{
				log.write( "Erro: nao pode abrir socket! %s", AppException.toDebugString( e ) );
				throw new AppException( e );
			}
		}

		DatagramPacket packet = new DatagramPacket( dados, dados.length, server, porta );
		
		try
		{
			// habilitar broadcast so pode ser ativado em conexao IPv4
			if ( broadcastForDiscovery && IpUtil.isIPv4(server) )
				socket.setBroadcast( true );
			socket.setSoTimeout( timeoutRecepcao );
		}
		catch ( SocketException e )
		{
			log.write( "Erro: nao pode configurar o socket! %s", AppException.toDebugString(e) );
			socket.close();
			synchronized( lock )
			{
				socket = null;
			}
			throw new AppException(e);
		}
		if ( cancelarTarefa )
		{
			synchronized( lock )
			{
				socket  = null;
				return;
			}
		}
		
		try
		{
			socket.send( packet );
		}
		catch (IOException e)
		{
			log.write( "Erro: nao conseguiu enviar o pacote! %s", AppException.toDebugString(e) );
		}
		if ( cancelarTarefa )
		{
			synchronized( lock )
			{
				socket  = null;
				return;
			}
		}
		
		synchronized( lock )
		{
			this.timeoutReceive = timeoutRecepcao;
		}
	}

	/** Receber pacote UDP, vai usar o timeoutReceive definido no enviar(). */
	public DatagramPacket receber() throws AppException
	{
		int timeout;
		synchronized( lock )
		{
			timeout = this.timeoutReceive;
		}
		if ( timeout <= 0 )
			return null;
		
		final DatagramSocket udp = socket;
		if ( udp == null )
			throw new AppException( "Socket ja foi fechado" );
		
		long t0 = System.currentTimeMillis() - 100;
		DatagramPacket response = new DatagramPacket( new byte[4096], 4096 );

		try
		{
			udp.setSoTimeout( timeout );
			udp.receive( response );
		}
		catch (Exception e)
		{
			if ( cancelarTarefa )
			{
				synchronized( lock )
				{
					socket  = null;
					return null;
				}
			}
			
			// Terminou o tempo de espera sem resposta
			if ( System.currentTimeMillis() - t0 >= timeout )
			{
				synchronized( lock )
				{
					timeoutReceive = 0;
					return null;
				}
			}
			
			log.write( "Erro ao receber dados no socket, fechando. %s", AppException.toDebugString(e) );
			
			udp.close();
			synchronized( lock )
			{
				socket = null;
			}
			
			throw new AppException(e);
		}
		
		if ( cancelarTarefa )
		{
			synchronized( lock )
			{
				socket  = null;
				return null;
			}
		}
		
		synchronized( lock )
		{
			long now = System.currentTimeMillis();
			timeoutReceive = (int) (timeoutReceive - (now - t0));			
			return response;
		}
	}

	/** Cancela a comunicacao em andamento. */
	public void cancelar()
	{
		final DatagramSocket tcp;
		cancelarTarefa = true;
		
		synchronized( lock )
		{
			tcp = socket;
			timeoutReceive = 0;
		}
	
		if ( tcp != null )
			tcp.close();
	}
}
