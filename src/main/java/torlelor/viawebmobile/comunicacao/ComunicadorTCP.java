/*
 * Sends a byte request over a TCP socket and collects the reply within a time budget. enviar opens
 * a socket when none is kept, connects, writes, and only then stores the budget that receber uses;
 * receber returns null while the budget is zero. receber gathers chunks until the peer closes, the
 * budget runs out or cancelar is called, then zeroes the budget. cancelar sets a flag, drops and
 * closes the socket, which makes a blocked read fail.
 */
package torlelor.viawebmobile.comunicacao;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;

/** Comunicacao por TCP
 */
public class ComunicadorTCP
{
	private Socket socket;
	/**
	 * Remaining receive budget in milliseconds.
	 */
	private int timeoutReceive = 0;
	private final Object lock = new Object();
	/**
	 * Volatile because cancelar sets it from another thread while enviar and receber poll it.
	 */
	private volatile boolean cancelarTarefa;
	private Log log;
	

	public ComunicadorTCP( Log log )
	{
		this.log = log;
		cancelarTarefa = false;
	}
	
	public void enviar( byte[] dados, InetAddress address, int porta, int timeoutRecepcao ) throws AppException
	{
		// Reaproveita o socket se ja existir
		Socket ipv4 = this.socket;
		// Only a fresh socket resets the cancel flag; a kept socket keeps it.
		if ( ipv4 == null )
		{
			ipv4 = new Socket();
			synchronized( lock )
			{
				socket = ipv4;
				cancelarTarefa = false;
			}
		}

		try
		{
			ipv4.setSoTimeout( timeoutRecepcao );
		}
		catch ( SocketException e )
		{
			log.write( "Erro: nao pode configurar o socket! %s", AppException.toDebugString(e) );
			try { ipv4.close(); } catch( IOException ignore ) {}
			synchronized( lock )
			{
				socket = null;
			}
			throw new AppException(e);
		}
		// Cancellation returns without storing the budget, so receber then returns null.
		if ( cancelarTarefa )
			return;

		// Conectar no host 
		if ( !ipv4.isConnected() )
		{
			try
			{
				InetSocketAddress inet = new InetSocketAddress(address, porta);
				// The receive timeout also bounds the connect.
				ipv4.connect( inet, timeoutRecepcao );
			}
			catch (Exception e)
			{				
				log.write( "Erro: nao pode conectar no host! %s", AppException.toDebugString(e) );
				try { ipv4.close(); } catch( IOException ignore ) {}
				synchronized( lock )
				{
					socket = null;
				}
				throw new AppException(e);
			}
			if ( cancelarTarefa )
				return;
		}
		
		try
		{
			ipv4.getOutputStream().write( dados );
		}
		catch (Exception e)
		{
			log.write( "Erro: nao conseguiu enviar o pacote! %s", AppException.toDebugString(e) );
			try { ipv4.close(); } catch( IOException ignore ) {}
			synchronized( lock )
			{
				socket  = null;
			}
			throw new AppException(e);
		}
		if ( cancelarTarefa )
			return;
		
		synchronized( lock )
		{
			// Set only after the write succeeded.
			this.timeoutReceive = timeoutRecepcao;
		}
	}

	/** Receber pacote, vai usar o timeoutReceive definido no enviar(). */
	public byte[] receber() throws AppException
	{
		if ( timeoutReceive <= 0 )
			return null;
		
		final Socket tcp = socket;
		if ( tcp == null )
			throw new AppException( "Socket ja foi fechado" );
		
		byte[] resposta = null;
		// Backdated by 100 ms, so the first elapsed time counts slightly more than measured.
		long t0 = System.currentTimeMillis() - 100;
		byte[] buffer = new byte[4096];
		int recebido;

		for(;;)
		{
			try
			{
				tcp.setSoTimeout( timeoutReceive );
				recebido = tcp.getInputStream().read( buffer );
			}
			catch (Exception e)
			{
				if ( cancelarTarefa )
					return null;
				
				// Terminou o tempo de espera: retorna o que ja foi recebido
				if ( System.currentTimeMillis() - t0 >= timeoutReceive )
				{
					// A read timeout ends the reply, returning the chunks so far, or null if none
					// arrived.
					break;
				}
				
				log.write( "Erro ao receber dados no socket, fechando. %s", AppException.toDebugString(e) );
				
				try { tcp.close(); } catch( IOException ignore ) {}
				synchronized( lock )
				{
					socket = null;
				}
				
				throw new AppException(e);
			}
			
			if ( cancelarTarefa )
				return null;
			
			if ( recebido <= 0 )
			{
				// A read of -1 means the peer closed; dropping the socket makes the next enviar
				// open a new one.
				try { tcp.close(); } catch( IOException ignore ) {}
				synchronized( lock )
				{
					socket = null;
				}
				break;
			}

			synchronized( lock )
			{
				long now = System.currentTimeMillis();
				// With a budget of 2000 and a first chunk 300 ms after start, elapsed is 400, so
				// 1600 remain for the next read.
				timeoutReceive = (int) (timeoutReceive - (now - t0));
				t0 = now;
			}
				
			if ( resposta == null )
			{
				resposta = Arrays.copyOf(buffer, recebido);
			}
			else
			{
				int length = resposta.length;
				resposta = Arrays.copyOf(resposta, length + recebido);
				System.arraycopy(buffer, 0, resposta, length, recebido);
			}

			if ( timeoutReceive <= 0 )
				break;
		}
		
		synchronized( lock )
		{
			timeoutReceive = 0;
		}
		
		return resposta;
	}
	
	/** Cancela a comunicacao em andamento. */
	public void cancelar()
	{
		final Socket tcp;
		cancelarTarefa = true;
		
		synchronized( lock )
		{
			tcp = socket;
			socket = null;
			timeoutReceive = 0;
		}

		if ( tcp != null )
			try { tcp.close(); } catch( IOException ignore ) {}
	}
}
