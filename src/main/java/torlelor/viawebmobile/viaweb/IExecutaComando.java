/*
 * Declares a cancellable transport that sends a data-field command and returns the reply's data
 * field, with a timeout, an identification and factories for alternative communicators.
 */
package torlelor.viawebmobile.viaweb;

import android.content.Context;

import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.util.ICancelavel;

public interface IExecutaComando extends ICancelavel {
	BaseCampoDados executarComando(BaseCampoDados campoDados) throws AppException;

	String identifique_se(Context contexto, boolean soGet);

	int getTimeout();

	IExecutaComando criarComunicadorFallback(Context contexto);

	IExecutaComando criarComunicadorTeste20(Context contexto);
}
