package torlelor.viawebmobile.gui.confignotif;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;

/** Bloco do filtro de eventos do channel; a subclasse monta o texto e abre a tela de filtros */
abstract class BaseFiltroEventoBloco extends NomeAjudaBloco
{
	/** Id desse bloco */
	final static String ID = "FiltroEventoBloco";

	/** Ultimo filtro mostrado; -1 forca a montagem do texto na primeira vez */
	int filtro = -1;

	BaseFiltroEventoBloco(BaseChannelActivity activity)
	{
		super(activity, 40, activity.getString(R.string.Filtro_de_eventos));
		refreshBloco();
	}

	@Override
	protected String getID()
	{
		return ID;
	}
}
