/*
 * Sends one datagram to a fixed address and port and waits for a single reply using the last
 * timeout set. A missing reply becomes Falha_de_conexao_com_o_alarme, which ComunicadorDirect
 * reads as a possibly stale authNum.
 */
package torlelor.viawebmobile.direct;

import java.net.DatagramPacket;
import java.net.InetAddress;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.comunicacao.ComunicadorUDP;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;

class ComunicadorDirectUDP extends ComunicadorUDP implements IExecutaComandoDirect {

	private InetAddress enderecoIP;
	private int porta;
	/**
	 * Replaced by setTimeout before each send; the value is in milliseconds as passed by
	 * ComunicadorDirect.
	 */
	private int timeout;
	
	ComunicadorDirectUDP(InetAddress enderecoIP, int porta, int timeout, Log log) {
		super(log);
		this.enderecoIP = enderecoIP;
		this.porta = porta;
		this.timeout = timeout;
	}
	
	@Override
	public InetAddress getEnderecoConexaoIP() {
		return enderecoIP;
	}

	@Override
	public int getPorta() {
		return porta;
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}


	@Override
	public byte[] executarComandoDirect(byte[] pacoteArray) throws AppException {
		// envia e aguarda resposta
		super.enviar(pacoteArray, enderecoIP, porta, false, timeout);
		DatagramPacket pacoteResposta = super.receber();
		// A null packet means no reply arrived in time. The underlying channel is cancelled before
		// the error is raised.
		if (pacoteResposta == null) {
			log.write("Timeout aguardando resposta de comando!");
			super.cancelar();
			throw new AppException(R.string.Falha_de_conexao_com_o_alarme);
		}
		byte[] resposta = new byte[pacoteResposta.getLength() - pacoteResposta.getOffset()];
		// Copies the received bytes out of the packet buffer into an array of their own.
		System.arraycopy(pacoteResposta.getData(), pacoteResposta.getOffset(), resposta, 0, pacoteResposta.getLength());
		return resposta;
	}

}
