package torlelor.viawebmobile.gui.configpanico;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseInstallActivity;
import torlelor.viawebmobile.gui.bloco.NomeAjudaBloco;

// Exibe o codigo do evento de panico da instalacao (1101 se nao configurado),
// mas nao permite mudancas
class PanicoEventoBloco extends NomeAjudaBloco
{
	public static final String ID="PanicoEventoBloco";

	PanicoEventoBloco(BaseInstallActivity activity)
	{
		super(activity,10,activity.getString(R.string.Codigo_do_evento));

		// Codigo do evento de Panico: o usuario nao pode alterar
		ajuda1=activity.install.diversos!=null?activity.install.diversos.getPanicoEvento():null;
		if (ajuda1==null) ajuda1="1101";

		// Read only: onClick does nothing.
		enabled=false;
	}

	@Override
	protected String getID() { return ID; }

	@Override
	public void onClick(View view) { }

	@Override
	public boolean refreshBloco()
	{
		BaseInstallActivity activity=(BaseInstallActivity) weakActivity.get();
		if (activity==null) return false;
		boolean mudou=false;

		String panicoEvento=activity.install.diversos != null ? activity.install.diversos.getPanicoEvento() : null;
		if (panicoEvento==null) panicoEvento="1101";
		if (!panicoEvento.equals(ajuda1))
		{
			ajuda1=panicoEvento;
			mudou=true;
		}
		return mudou;
	}

}
