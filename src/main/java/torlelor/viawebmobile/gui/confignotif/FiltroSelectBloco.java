/*
 * Checkbox block for one filter category inside FiltrosActivity, tied to bit numFiltro-1 of the
 * activity's shared filtroSelecionado mask. It starts checked according to that bit and writes its
 * checked state back on click.
 */
package torlelor.viawebmobile.gui.confignotif;

import android.view.View;

import torlelor.viawebmobile.gui.bloco.CheckboxAjudaBloco;

class FiltroSelectBloco extends CheckboxAjudaBloco {

	private int numFiltro;

    FiltroSelectBloco(FiltrosActivity activity, int numFiltro, String nomeFiltro, String exemplos) {

        super(activity, numFiltro, nomeFiltro);
        ajuda1 = exemplos;
        this.numFiltro = numFiltro;
		mostrarCheckbox = true;
		// numFiltro comeca em 1; bit correspondente e numFiltro-1
		checked = (activity.filtroSelecionado & (1<<(numFiltro-1))) != 0;
	}

	@Override
	protected String getID() {
		return getID(numFiltro);
	}

	public static String getID(int zone) {
		// Each category gets its own id, so category 3 gives FiltroSelectBloco-3.
		return "FiltroSelectBloco-" + zone;
	}

	@Override
	public void onClick(View v) {
		
		FiltrosActivity activity = (FiltrosActivity) weakActivity.get();
		if (activity == null) return;
		
		activity.log.write("Bloco de FiltroSelect-%d clicado, switch %s", numFiltro, checked ? "ligado" : "desligado");
		// Category 3 uses mask 0x04: a checked box sets that bit and an unchecked one clears it.
		int mask = 1<<(numFiltro-1);
		if (checked) activity.filtroSelecionado |= mask;
		else activity.filtroSelecionado &= ~mask;
	}
}
