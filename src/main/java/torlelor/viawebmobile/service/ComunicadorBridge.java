/*
 * Forwards a raw alarm command through a server-side bridge instead of reaching the device
 * directly. The target is either an IPv6 address or a DNS name, plus a port. executarComandoDirect
 * encodes the command bytes as uppercase hex inside a JSON request, sends it through the base
 * class's JSON exchange, and decodes the hex reply back into bytes. A socket timeout underneath
 * becomes a connection-failure error, and a missing or non-hex reply becomes an invalid-response
 * error.
 */
package torlelor.viawebmobile.service;

import android.content.Context;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.direct.IExecutaComandoDirect;
import torlelor.viawebmobile.util.ByteUtil;
import torlelor.viawebmobile.util.IpUtil;
import torlelor.viawebmobile.util.JsonObject;

public class ComunicadorBridge extends BaseComunicadorSite implements IExecutaComandoDirect
{
	/**
	 * Exactly one of enderecoIPv6 and enderecoDNS is set, depending on which constructor was used;
	 * the other stays null.
	 */
	private Inet6Address enderecoIPv6;
	private String enderecoDNS;
	private int porta;

	public ComunicadorBridge(Inet6Address enderecoIPv6, int porta, int timeout, Log log, Context appContext)
	{
		super("ipv6.bridge-host.example", log, appContext);
		
		this.enderecoIPv6 = enderecoIPv6;
		this.enderecoDNS = null;
		this.porta = porta;
		
		super.setTimeout(timeout);
	}

	public ComunicadorBridge(String enderecoDNS, int porta, int timeout, Log log, Context appContext)
	{
		super("ipv6.bridge-host.example", log, appContext);
		
		this.enderecoIPv6 = null;
		this.enderecoDNS = enderecoDNS;
		this.porta = porta;
		
		super.setTimeout(timeout);
	}

	/**
	 * Returns null for an instance built from a DNS name.
	 */
	@Override public InetAddress getEnderecoConexaoIP() { return enderecoIPv6; }
	@Override public int getPorta() { return porta; }

	//////////////////////////////////////////////////////////////////
	// IExecutaComandoDirect
	//////////////////////////////////////////////////////////////////

	@Override
	public byte[] executarComandoDirect(byte[] comando) throws AppException
	{
		JsonObject request = new JsonObject();
		// Only the address form that was supplied goes into the request, and the IPv6 text is
		// written without its scope suffix.
		if (enderecoIPv6 != null)
			request.put("ipv6", IpUtil.toStringSemEscopo(enderecoIPv6) );
		if (enderecoDNS != null)
			request.put("dns", enderecoDNS);
		request.put("porta", porta);
		request.put("comando", ByteUtil.toHexUpperString(comando) );

		JsonObject response;
		try
		{
			response = super.enviarReceberJson("bridge", request, "/service/mobile/bridge.php");
		}
		catch (AppException e)
		{
			Throwable inner = e.getCause();
			// Only a cause whose class is exactly SocketTimeoutException is remapped; subclasses
			// and every other failure are rethrown unchanged.
			if (inner != null && inner.getClass() == SocketTimeoutException.class)
				throw new AppException(R.string.Falha_de_conexao_com_o_alarme);
			else
				throw e;
		}
		
		String hex = response.getString("resposta");
		if (hex == null)
		{
			log.write("Erro: Chamada ao bridge do servidor nao retornou resposta!");
			AppException ex = new AppException(R.string.Resposta_do_servidor_invalida);
			throw ex;
		}
		
		byte[] respostaBytes = ByteUtil.fromHexString(hex);
		// A null from the decoder is reported as an invalid server response, with the received
		// text attached.
		if (respostaBytes == null)
		{
			log.write("Erro: Chamada ao bridge retornou resposta que nao eh hexa %s", hex);
			AppException ex = new AppException(R.string.Resposta_do_servidor_invalida, hex);
			throw ex;
		}

		return respostaBytes;
	}
}
