/*
 * Probes one discovered device over HTTP on a thread of its own to learn whether it serves a web
 * page, and writes the answer into the shared EquipamentoData.temPaginaWeb. The IPv6 address is
 * used when present, otherwise the IPv4 one.
 */
package torlelor.viawebmobile.direct;

import torlelor.viawebmobile.comunicacao.ComunicadorHTTP;
import torlelor.viawebmobile.comunicacao.HTTPStatusException;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ICancelavel;

class DirectHttpDiscovery implements Runnable, ICancelavel
{
	private EquipamentoData equipamentoData;
	private ComunicadorHTTP comunicadorHTTP;
	private Log log;

		
	DirectHttpDiscovery(EquipamentoData _equipamentoData, Log _log)
	{
		equipamentoData = _equipamentoData;
		if (equipamentoData.enderecoIPv6 != null)
			comunicadorHTTP = new ComunicadorHTTP(equipamentoData.enderecoIPv6, _log);
		else if (equipamentoData.enderecoIPv4 != null)
			comunicadorHTTP = new ComunicadorHTTP(equipamentoData.enderecoIPv4, _log);
		log = _log;
	}
	
	void iniciarPesquisaHttp()
	{
		Thread thread = new Thread(this);
		thread.start();
	}
	
	
	@Override
	public void cancelar()
	{
		comunicadorHTTP.cancelar();
	}

	
	@Override
	public void run()
	{
		Thread.currentThread().setName("DirectHttpDiscovery-" + equipamentoData.numSerie);
		
		String enderecoIP = equipamentoData.getEnderecoIPStr();
		
		log.write("Iniciando pesquisa de pagina web em %s", enderecoIP);

		// A returned body sets temPaginaWeb false, status 401 sets it true and any other status
		// sets it false. A null body, cancellation or another AppException leaves the flag
		// unchanged.
		try
		{
			String index = comunicadorHTTP.acessarGet("/private/index.html");
			if (index == null)
				throw new AppException(0);
			
			log.write("%s retornou 200, pagina web desabilitada", enderecoIP);
			equipamentoData.temPaginaWeb = false;
		}
		catch (HTTPStatusException ex)
		{
			// 401 indica pagina web protegida, ou seja, existente
			if (ex.getCodigo() == 401)
				equipamentoData.temPaginaWeb = true;
			else
				equipamentoData.temPaginaWeb = false;
		}
		catch (AppException ex)
		{
			// Quando cancela, nao eh para simplesmente aparecer nenhum erro
		}
		
	}
}
