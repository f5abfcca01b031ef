/*
 * Contract for exchanging a raw command for a device's raw reply, with a settable timeout,
 * connection address, port and cancellation.
 */
package torlelor.viawebmobile.direct;

import java.net.InetAddress;

import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.util.ICancelavel;

public interface IExecutaComandoDirect extends ICancelavel
{
	// throw AppException
	byte[] executarComandoDirect(byte[] comando) throws AppException;
	void setTimeout(int timeout);
	InetAddress getEnderecoConexaoIP();
	int getPorta();
}
