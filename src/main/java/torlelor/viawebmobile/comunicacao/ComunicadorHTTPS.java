/*
 * Performs one HTTPS request per call: a GET whose body is returned as text or saved to a file, a
 * POST of a byte array, or a POST of a file compressed with Deflater inside a multipart/form-data
 * body. Each entry method re-arms the single-retry flag and calls enviarInternal, which sends,
 * reads the response and, on selected failures, calls itself once more. The open connection is
 * kept in request under lock, so cancelar, from another thread, can clear the retry flag and have
 * run disconnect it on a new thread. Non-200 replies and failures that are not retried end in
 * AppException.
 */
package torlelor.viawebmobile.comunicacao;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DeflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;

/** Acessar o servidor por HTTPS (SSL/TCP). 
 * Envia arquivo para servidor por POST multipart/form-data
 */
public class ComunicadorHTTPS implements Runnable
{
	protected Log log;
	private final String server;
	/**
	 * Permits one retry; the catch paths read and clear it under lock, and cancelar clears it so a
	 * cancelled access is not repeated.
	 */
	private boolean tentarMaisUmaVez;
	/**
	 * Milliseconds used for both connect and read; zero or less, like the initial -1, keeps the
	 * connection's default timeouts.
	 */
	private int timeout;
	/**
	 * Connection in progress, shared with cancelar and run under lock; run clears it after
	 * disconnecting.
	 */
	private HttpURLConnection request;
	private final Object lock = new Object();

	public ComunicadorHTTPS( String endereco, Log log )
	{
		server = endereco;
		timeout = -1;
		this.log = log;
		tentarMaisUmaVez = true;
	}
	
	protected HttpURLConnection abrirConexao( String file ) throws IOException
	{
		// The file argument is used as the URL path on the default HTTPS port.
		URL url = new URL( "https", server, file );
		return (HttpsURLConnection) url.openConnection();
	}

	public void setTimeout( int timeout )
	{
		this.timeout = timeout;
	}
	
	/** Salvar o resultado do GET em um arquivo */
	protected void salvarGet( String file, String arquivoDestino ) throws AppException
	{
		tentarMaisUmaVez = true;
		enviarInternal(file, null, null, null, null, arquivoDestino);
	}
	
	/** Enviar POST com os dados em modo fixed length streaming mode. */
	protected String enviarPost( String file, byte[] conteudoEnviar ) throws AppException
	{
		tentarMaisUmaVez = true;
		return enviarInternal(file, conteudoEnviar, null, null, null, null);
	}

	/** Enviar POST com o arquivo compactado em multipart/form-data. */
	protected String enviarPost( String file, String conteudoEnviar, String nomeArquivo, String boundary) throws AppException
	{
		tentarMaisUmaVez = true;
		return enviarInternal(file, null, conteudoEnviar, nomeArquivo, boundary, null);
	}

	private String enviarInternal( String file, byte[] conteudoEnviar, String arquivoParaEnviar, String nomeEnviar, String boundary, String arquivoDestino ) throws AppException
	{
		// With neither a byte array nor a file path the request is a GET.
		boolean isPost = conteudoEnviar != null || arquivoParaEnviar != null;
		if ( conteudoEnviar != null )
			log.write("Efetuando post em https://%s%s, %d bytes, timeout %dms", server, file, conteudoEnviar.length, timeout);
		else 
			log.write("Efetuando %s em https://%s%s, timeout %dms", isPost? "post" : "get", server, file, timeout);
		
		HttpURLConnection con = null;
		try
		{
			con = abrirConexao(file);
			// Stored before any I/O so cancelar can disconnect it even while connecting or
			// writing.
			synchronized( lock )
			{
				request = con;
			}
			
			if ( timeout > 0 )
			{
				con.setConnectTimeout( timeout );
				con.setReadTimeout( timeout );
			}
			
			if ( isPost )
			{
				con.setDoOutput( true );
				con.setRequestMethod("POST");
				
				if ( conteudoEnviar != null )
				{
					// Fixed length mode sends the body with a known Content-Length instead of
					// buffering it first.
					con.setFixedLengthStreamingMode( conteudoEnviar.length );
				
					OutputStream os = con.getOutputStream();
					os.write( conteudoEnviar );
					os.flush();
					os.close();
				}
				else
				{	
					con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

					// The file is compressed on the fly, so total counts deflate output bytes, not
					// the file size.
					DeflaterInputStream dos = new DeflaterInputStream( new FileInputStream(arquivoParaEnviar) );
					try {
					DataOutputStream request = new DataOutputStream(con.getOutputStream());

		            request.writeBytes("--" + boundary + "\r\n");
		            request.writeBytes("Content-Disposition: form-data; name=\"" +
		                    "arquivo" +"\"; filename=\"" + nomeEnviar +"\"\r\n" );
		            request.writeBytes("Content-Type: application/octet-stream\r\n\r\n");

		            int read = 0, total = 0;
		            byte[] buffer = new byte[256];
		            // The loop stops once available() reports 0; a read that returns -1 in between
		            // writes nothing.
		            while (dos.available() > 0) {
		                read = dos.read(buffer, 0, buffer.length);
		                if (read != -1) {
		                	total += read;
		                    request.write(buffer, 0, read);
		                   
		                }
		            }
		            
		            request.writeBytes( "\r\n" );
		            // The closing boundary ends the single multipart part.
		            request.writeBytes("--" + boundary + "--\r\n");
		            request.flush();

		            dos.close(); 
		            
					log.write("Arquivo compactado, %d bytes", total);
		            request.close();
					} finally {
						// Runs on failure too, so the file is released if writing to the
						// connection throws.
						dos.close();
					}
				}
			}
			else
				con.connect();
		}
		catch (MalformedURLException e)
		{
			log.write("Erro: endereco incorreto %s", AppException.toDebugString(e));
			throw new AppException(e);
		}
		catch (SSLException e)
		{
			// Reading and clearing the flag together means only the first SSL failure is retried,
			// and none after cancelar.
			boolean tentar;
			synchronized( lock )
			{
				tentar = tentarMaisUmaVez;
				tentarMaisUmaVez = false;
			}
			boolean log2 = tentar;
			
			log.write("Erro ao acessar site%s: %s", log2? " (vou tentar novamente)" : "", AppException.toDebugString(e) );
			
			if ( con != null )
				con.disconnect();
			
			if ( !log2 )
				throw new AppException(e);

			// Same arguments again; the flag is now false, so a second failure throws.
			return enviarInternal( file, conteudoEnviar, arquivoParaEnviar, nomeEnviar, boundary, arquivoDestino );
		}
		catch (UnknownHostException e)
		{
			log.write("Erro ao acessar site: %s", AppException.toDebugString(e) );
			
			if ( con != null )
				con.disconnect();
			
			// An unknown host is reported with the no-internet message resource.
			throw new AppException( R.string.Nao_ha_conexao_com_a_internet );
		}
		catch (Exception e)
		{
			// Matching the text without its first letter accepts both "Unexpected" and
			// "unexpected".
			String msg = e.getMessage();
			boolean tentarNovamente;
			
			// Com 'Unexpected end of stream' tenta mais uma vez
			if ( msg != null && msg.contains("nexpected end of stream") )
			{
				// A qualquer momento alguem podera cancelar o acesso
				synchronized( lock )
				{
					tentarNovamente = tentarMaisUmaVez;
					tentarMaisUmaVez = false;
				}
			}
			else
				tentarNovamente = false;
			boolean log2 = tentarNovamente;
			
			log.write("Erro ao acessar site%s: %s", log2? " (vou tentar novamente)" : "", AppException.toDebugString(e) );

			if ( con != null )
				con.disconnect();
			
			if ( log2 )
				return enviarInternal(file, conteudoEnviar, arquivoParaEnviar, nomeEnviar, boundary, arquivoDestino);
			
			if ( msg != null )
			{
				// 'ENETUNREACH (Network is unreachable)' e tratado como um erro sem internet
				if ( msg.contains("ENETUNREACH") )
					throw new AppException( R.string.Nao_ha_conexao_com_a_internet );
			}
			
			// Any other failure is wrapped, including a RuntimeException.
			throw new AppException(e);
		}

		StringBuilder sb = null;
		int length;
		
		try
		{
			// For example a 404 becomes an Exception "404 Not Found" that the catch below wraps in
			// AppException without retry.
			int responseCode = con.getResponseCode();
			
			if ( responseCode != HttpURLConnection.HTTP_OK )
				throw new Exception( responseCode + " " + con.getResponseMessage() );
			
			if ( arquivoDestino == null )
			{
				// readLine drops line terminators, so a multi-line body is returned joined with no
				// newlines and length counts characters.
				BufferedReader br = new BufferedReader( new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8) );
	
				sb = new StringBuilder();
				String line;
	
				while ((line = br.readLine()) != null)
					sb.append( line );
	
				br.close();
				
				length = sb.length();
			}
			else
			{
				InputStream is = con.getInputStream();
				final int MAX_STEP = 1024 * 4;
				byte[] result = new byte[MAX_STEP];
				length = 0;
				
				// Trace with 4096: reading 1000 bytes leaves 3096 free at offset 1000; once length
				// reaches 4096 the free space is 0, so the array grows to 8192 and the next read
				// fills 4096 more.
				int readed = is.read(result, 0, MAX_STEP);
				while ( readed != -1 )
				{
					length += readed;
				
					int index = result.length - length;
					if ( index <= 0 )
					{
						result = Arrays.copyOf(result, result.length + MAX_STEP);
						index = MAX_STEP;
					}
					
					readed = is.read(result, length, index);
				}
				
				is.close();
				
				// The file is created only after the whole body is read, so a failed read leaves
				// any earlier file untouched.
				FileOutputStream fos = new FileOutputStream( arquivoDestino );
				fos.write( result, 0, length );
				fos.close();				
			}
		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			boolean tentarNovamente;
			
			// Com fim inesperado dos dados tenta mais uma vez
			if ( e instanceof EOFException || (msg != null && msg.contains("nexpected end of stream")) )
			{
				// A qualquer momento alguem podera cancelar o acesso
				synchronized( lock )
				{
					tentarNovamente = tentarMaisUmaVez;
					tentarMaisUmaVez = false;
				}
			}
			else
				tentarNovamente = false;
			boolean log2 = tentarNovamente;
			
			log.write("Erro acessando site%s: %s", log2? " (vou tentar novamente)" : "", AppException.toDebugString(e) );
			
			// con is always set here, since the sending phase completed.
			con.disconnect();
			
			if ( log2 )
				return enviarInternal(file, conteudoEnviar, arquivoParaEnviar, nomeEnviar, boundary, arquivoDestino);

			throw new AppException(e);
		}

		log.write("Acesso ao site retornou %d bytes", length );
		// A GET saved to a file returns an empty string.
		return sb != null? sb.toString() : "";
	}

	/** Cancela chamada de enviar, desconectando em outra thread. */
	public void cancelar()
	{
		boolean cancelar = false;
		synchronized( lock )
		{
			// Clearing the flag first stops a failing access from retrying after cancel.
			tentarMaisUmaVez = false;
			if ( request != null )
				cancelar = true;
		}
		
		if ( cancelar )
        {
            // disconnect runs on a new thread through run, so cancelar itself does not block.
            Thread t = new Thread( this );
            t.start();
        }
	}
	
	/** Executa o disconnect() fora da thread que chamou cancelar(). */
	@Override
	public void run()
	{
		HttpURLConnection con;
		synchronized( lock )
		{
			// Taking and clearing request under lock means concurrent runs disconnect it at most
			// once.
			con = request;
			request = null;
		}
		if ( con != null )
		{
			con.disconnect();
		}
	}
}
