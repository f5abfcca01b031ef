/*
 * About block for the home screen with the app icon, a site address and no support address;
 * InicioActivity adds it only once, by this ID.
 */
package torlelor.viawebmobile.gui.inicio;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.bloco.SobreBloco;

class SobreAppBloco extends SobreBloco
{
	static final String ID = "SobreAppBloco";

	SobreAppBloco(BaseActivity activity)
	{
		super(activity, 140, "VIAWEB Mobile");
		iconeApp = R.drawable.ic_bloco_sobre;
		enderecoSite = "http://www.site-app.example/news";
		enderecoSuporte = null;
	}

	@Override
	protected String getID()
	{
		return ID;
	}
}
