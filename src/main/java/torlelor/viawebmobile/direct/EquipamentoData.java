/*
 * Holds one device's identification data and the addresses it was seen at. DirectDiscovery keeps
 * one instance per serial number and merges later sightings into it through atualizarDados. The
 * constructor stores the reply address in the IPv6 or IPv4 field by its family.
 */
package torlelor.viawebmobile.direct;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import torlelor.viawebmobile.util.IpUtil;

public class EquipamentoData
{
	public String numSerie;
	public int modelo;
	public int versaoHW;
	public int versaoSW;
	public boolean chavePresente;
	public boolean modoCadastroAutomatico;
	public int versaoProt;
	public String descricaoEqto;
	public Inet6Address enderecoIPv6; 
	public Inet4Address enderecoIPv4;
	public int porta;
	
	public boolean temPaginaWeb; 

	EquipamentoData(String _numSerie, int _modelo, int _versaoHW, int _versaoSW, boolean _chavePresente, boolean _modoCadastroAutomatico,
			int _versaoProtocolo, String _descricao, InetAddress enderecoIP, int _porta)
	{
		numSerie = _numSerie;
		modelo = _modelo;
		versaoHW = _versaoHW;
		versaoSW = _versaoSW;
		chavePresente = _chavePresente;
		modoCadastroAutomatico = _modoCadastroAutomatico;
		versaoProt = _versaoProtocolo;
		descricaoEqto = _descricao;

		// Any address that is not IPv6 is cast to IPv4.
		if (IpUtil.isIPv6(enderecoIP))
			enderecoIPv6 = (Inet6Address)enderecoIP;
		else
			enderecoIPv4 = (Inet4Address)enderecoIP;
		porta = _porta;
		
		temPaginaWeb = false;
	}

	// Para mostrar na lista
	public String getEqtoEnderecoStr()
	{
		// With both addresses, the IPv4 one follows the description on the first line and the IPv6
		// one fills the second line.
		if (enderecoIPv6 != null && enderecoIPv4 != null)
			return descricaoEqto + " - " + IpUtil.toStringSemEscopo(enderecoIPv4) + "\n" + IpUtil.toStringSemEscopo(enderecoIPv6);

		if (enderecoIPv6 != null)
			return descricaoEqto + "\n" + IpUtil.toStringSemEscopo(enderecoIPv6);

		if (enderecoIPv4 != null)
			return descricaoEqto + "\n" + enderecoIPv4.getHostAddress();

		return "";
	}

	// Enderecos diferentes podem ser informados para o mesmo equipamento
	// Em alguns momentos, eh preciso saber o endereco IP deste
	String getEnderecoIPStr()
	{
		// IPv6 comes first here, matching the address DirectHttpDiscovery connects to.
		if (enderecoIPv6 != null)
			return IpUtil.toStringSemEscopo(enderecoIPv6);
		if (enderecoIPv4 != null)
			return enderecoIPv4.getHostAddress();
		return "";
	}
	

	/**
	 * Only non-null addresses overwrite, so a sighting from one family never erases the other.
	 * Returns true only when an address is new or different. Example: stored IPv4 only; a sighting
	 * with IPv6 adds it and returns true; the same IPv4 again returns false. The two flags are
	 * always copied but never affect the result.
	 */
	boolean atualizarDados(EquipamentoData alterado)
	{
		boolean modificouEndereco = false;
		
		if (alterado.enderecoIPv4 != null)
		{
			if (!alterado.enderecoIPv4.equals(enderecoIPv4))
			{
				modificouEndereco = true;
				enderecoIPv4 = alterado.enderecoIPv4;
			}
		}
		if (alterado.enderecoIPv6 != null)
		{
			if (!alterado.enderecoIPv6.equals(enderecoIPv6))
			{
				modificouEndereco = true;
				enderecoIPv6 = alterado.enderecoIPv6;
			}
		}
		
		chavePresente = alterado.chavePresente;
		modoCadastroAutomatico = alterado.modoCadastroAutomatico;
		
		return modificouEndereco;
	}
}
