/*
 * Concrete accesses screen whose refreshAppBlocos step adds no app blocks.
 */
package torlelor.viawebmobile.gui.acesso;

public class AcessosActivity extends BaseAcessosActivity {

	@Override
	void refreshAppBlocos() {
	}
	
}
