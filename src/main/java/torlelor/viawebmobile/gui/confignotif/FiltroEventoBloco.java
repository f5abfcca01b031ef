/*
 * Block that shows the channel's event filter as a list of category names and opens
 * FiltrosActivity to edit it. The filter is an 8-bit mask in which bit i selects one category. A
 * missing channel or filter is shown as all bits set (0xff). refreshBloco rebuilds the text only
 * when the mask differs from the cached one, and returns whether it did.
 */
package torlelor.viawebmobile.gui.confignotif;

import android.content.Intent;
import android.view.View;

import torlelor.viawebmobile.R;

class FiltroEventoBloco extends BaseFiltroEventoBloco {

	FiltroEventoBloco(BaseChannelActivity activity) {

		super(activity);
	}

    @Override
	public boolean refreshBloco() {

        BaseChannelActivity activity = (BaseChannelActivity) weakActivity.get();
        if (activity == null) return false;

        boolean refreshTela = false;

        Integer filtro1 = null;
        if (activity.channel != null) filtro1 = activity.channel.getFiltroEvento();
        if (filtro1 == null) filtro1 = 0xff;
        if (filtro1 != filtro)
        {
            refreshTela = true;
            filtro = filtro1;
            StringBuilder sb = new StringBuilder();
            // Each set bit adds its category name in bit order, so mask 0x05 gives the Alarmes and
            // Falhas strings joined by a comma.
            for (int i=0; i<8; i++)
                if ((filtro1 & (1<<i)) != 0)
                {
                    String s = null;
                    switch (i) {
                        case 0:
                            s = activity.getString(R.string.Alarmes);
                            break;
                        case 1:
                            s = activity.getString(R.string.Supervisao);
                            break;
                        case 2:
                            s = activity.getString(R.string.Falhas);
                            break;
                        case 3:
                            s = activity.getString(R.string.Desarme);
                            break;
                        case 4:
                            s = activity.getString(R.string.Exclusao);
                            break;
                        case 5:
                            s = activity.getString(R.string.Testes);
                            break;
                        case 6:
                            s = "E7xx";
                            break;
                        case 7:
                            s = "E8xx";
                            break;
                    }
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(s);
                }
            // A zero mask leaves the builder empty, so the no-event-selected text is shown
            // instead.
            ajuda1 = sb.length() > 0 ? sb.toString() : activity.getString(R.string.Nenhum_evento_selecionado);
        }
        return refreshTela;
	}

	@Override
	public void onClick(View v) {

        BaseChannelActivity activity = (BaseChannelActivity) weakActivity.get();
        if (activity == null) return;

		activity.log.write("Bloco de FiltroEvento clicado, abrindo tela para escolher filtros");
		Intent intent = new Intent(activity.getApplicationContext(), FiltrosActivity.class);
		Integer filtro = null;
		if (activity.channel != null) filtro = activity.channel.getFiltroEvento();
		// The current mask, or 0xff when none is stored, is passed along with a flag saying this
		// is the event filter.
		intent.putExtra("FiltrosActivity.Filtro", filtro != null ? filtro : Integer.valueOf(0xff));
		intent.putExtra("FiltrosActivity.IsFiltroEventos", true);
        // The choice comes back to the activity's onActivityResult under request code 2338.
        activity.startActivityForResult(intent, 2338);
	}
}
