package torlelor.viawebmobile.gui.confignotif;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;

/** Bloco do filtro de restauros do channel; a subclasse monta o texto e abre a tela de filtros */
abstract class BaseFiltroRestauroBloco extends NomeAjudaBloco
{
	/** Id desse bloco */
	final static String ID = "FiltroRestauroBloco";

	/** Ultimo filtro mostrado; -1 forca a montagem do texto na primeira vez */
	int filtro = -1;

	BaseFiltroRestauroBloco(BaseChannelActivity activity)
	{
		super(activity, 50, activity.getString(R.string.Filtro_de_restauros));
		refreshBloco();
	}

	@Override
	protected String getID()
	{
		return ID;
	}
}
