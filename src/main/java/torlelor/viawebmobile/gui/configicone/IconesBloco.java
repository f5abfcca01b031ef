/*
 * One row of the icon picker, covering the absolute indices minIndex..maxIndex, holding their
 * drawables and the position of the selected one within the row. A tap on an icon writes its
 * absolute index into the activity's itemSelecionado and has the activity refresh every row.
 * refreshBloco then turns that absolute index into a position within the row, or -1.
 */
package torlelor.viawebmobile.gui.configicone;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.bloco.BaseBloco;

public class IconesBloco extends BaseBloco {

    private int minIndex;
    private int maxIndex;
    /**
     * Position of the selected icon within this row, or -1 when the selection lies outside it.
     */
    public int itemSelecionado;
    public int icones[];

    IconesBloco(BaseIconesActivity activity, int ini, int fim, boolean premium) {
        // Rows in the paid section get 100 added, e.g. the row starting at 8 passes 108.
        super(activity, (premium ? 100 : 0) + ini);

        this.minIndex = ini;
        this.maxIndex = fim;

        // Always iconesPorBloco long; slots after the row's last icon stay 0, e.g. a last row
        // 58-59 with 5 per row fills 2 slots and leaves 3 zeros.
        this.icones = new int[activity.iconesPorBloco];
        System.arraycopy(activity.iconesRes, ini, this.icones, 0, fim - ini + 1);
        for (int i = (fim - ini + 1); i < activity.iconesPorBloco; ++i) {
            this.icones[i] = 0;
        }

        refreshBloco();
    }

    @Override
    protected String getID() {
        return getID(this.minIndex);
    }

    public static String getID(int ini) {
        return "IconesBloco" + ini;
    }

    @Override
    public boolean refreshBloco() {
        boolean hasChanged = false;

        final BaseIconesActivity activity = (BaseIconesActivity) this.weakActivity.get();
        if (activity == null) {
            return hasChanged;
        }

        // Converts the absolute index to a position in the row, e.g. selection 10 in row 8-12
        // becomes 2.
        if (activity.itemSelecionado != null && activity.itemSelecionado >= this.minIndex && activity.itemSelecionado <= this.maxIndex) {
            int icone = activity.itemSelecionado - this.minIndex;
            if (icone != this.itemSelecionado) {
                this.itemSelecionado = icone;
                hasChanged = true;
            }
        } else {
            if (this.itemSelecionado != -1) {
                this.itemSelecionado = -1;
                hasChanged = true;
            }
        }

        return hasChanged;
    }

    public void onClick(int iconIndex) {
        final BaseIconesActivity activity = (BaseIconesActivity) this.weakActivity.get();
        if (activity == null) {
            return;
        }

        activity.log.write("Bloco de Icones clicado, marcando icone %d", this.minIndex + iconIndex);

        activity.itemSelecionado = this.minIndex + iconIndex;
        // Every row is refreshed so the row that held the previous selection clears its mark.
        activity.refreshBlocos();
    }

    @Override
    public void onClick(View v) {
        // Este bloco nao possui o onClick padrao!
    }

    @Override
    public int getViewType() {
        return R.layout.icones_view;
    }
}
