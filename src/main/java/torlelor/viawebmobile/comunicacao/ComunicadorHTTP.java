package torlelor.viawebmobile.comunicacao;

import android.util.Base64;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.IpUtil;

/** Enviar e receber do servidor por HTTP/1.0
 */
public class ComunicadorHTTP
{
	private Log log;
	private ComunicadorTCP comunicadorTCP;
	private InetAddress servidor;
	private String usuarioBasicAuth;
	private String senhaBasicAuth;
	
	public ComunicadorHTTP( InetAddress servidor, Log log )
	{
		comunicadorTCP = new ComunicadorTCP( log );
		this.servidor = servidor;
		this.log = log;
	}

	protected boolean isIPv6()
	{
		return IpUtil.isIPv6( servidor );
	}
	
	protected void setEndereco( InetAddress servidor )
	{
		this.servidor = servidor;
	}

	public void configurarBasicAuth( String usuario, String senha )
	{
		usuarioBasicAuth = usuario;
		senhaBasicAuth = senha;
	}
	
	/** Acessa uma pagina com o metodo GET.
	 * @return Resultado obtido do servidor, ou null se nao recebeu resposta a tempo.
	 * @throws AppException */
	public String acessarGet( String pagina ) throws AppException, HTTPStatusException
	{
		String servidorStr = servidor.getHostAddress();
		boolean comSenha = usuarioBasicAuth != null && senhaBasicAuth != null;
		log.write( "Enviando pacote GET %s HTTP/1.0 para %s%s", pagina, servidorStr, comSenha? " (com senha!)" : "" );

		StringBuilder sb = new StringBuilder();
		sb.append( "GET " + pagina + " HTTP/1.0\r\n" );
		
		if ( comSenha )
		{
			String auth = Base64.encodeToString( (usuarioBasicAuth + ":" + senhaBasicAuth).getBytes(), Base64.NO_WRAP );
			sb.append( "Authorization: Basic " + auth + "\r\n" );
		}
		
		sb.append( "\r\n" );
		byte[] request = sb.toString().getBytes();
		// Setting viawebmobile.portaWeb (system property): the module's web page on another port, a stand-in on this machine
		comunicadorTCP.enviar( request, servidor, Integer.getInteger( "viawebmobile.portaWeb", 80 ), 2000 );
		
		byte[] response = comunicadorTCP.receber();
		comunicadorTCP.cancelar();
		
		if ( response == null )
		{
			log.write( "Erro: timeout para receber GET de %s", servidorStr );
			return null;
		}

		String res;
		try
		{
			res = new String( response, StandardCharsets.ISO_8859_1 );
		}
		catch( Exception e )
		{
			// Se nao estiver disponivel, vai levar em consideracao o charset padrao
			res = new String( response );
		}

		if ( res.startsWith("HTTP/1.1 ") || res.startsWith("HTTP/1.0 ") )
		{
			try
			{
				int httpStatus = Integer.parseInt( res.substring(9,12) );
				if ( httpStatus != 200 )
				{
					log.write( "%s retornou HTTP erro %d", servidorStr, httpStatus );
					throw new HTTPStatusException( httpStatus );
				}
			}
			catch( NumberFormatException e )
			{
				log.write( "Acesso GET retornou %s (http status nao legivel)", res );
				return res;
			}
			
			int httpHeaderLength = res.indexOf("\r\n\r\n");
			if ( httpHeaderLength != -1 )
				res = res.substring( httpHeaderLength + 4 );
		}
		
		log.write( "Acesso GET retornou %s", res );
		return res;
	}
	
	/** Cancela tarefa de acesso. */
	public void cancelar()
	{
		comunicadorTCP.cancelar();
	}
}
