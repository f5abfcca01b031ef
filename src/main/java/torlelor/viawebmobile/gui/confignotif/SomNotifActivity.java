/*
 * Supplies the app-specific part of the sound-choice screen by passing the inherited block helpers
 * one header string resource and eight sound names, at positions 100 through 108.
 */
package torlelor.viawebmobile.gui.confignotif;

import torlelor.viawebmobile.R;

public class SomNotifActivity extends BaseSomNotifActivity
{
	@Override
	void refreshAppBlocos()
	{
		super.criarHeaderBloco(R.string.Sons_exclusivos_para_assinantes_Plus, 100);
		super.refreshSomBloco("nuclear", 101);
		super.refreshSomBloco("car_fired", 102);
		super.refreshSomBloco("submarino", 103);
		super.refreshSomBloco("glockenspiel", 104);
		super.refreshSomBloco("emergencia", 105);
		super.refreshSomBloco("ambulancia", 106);
		super.refreshSomBloco("bombeiros", 107);
		super.refreshSomBloco("viaweb_start", 108);
	}
}
