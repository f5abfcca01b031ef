/*
 * Adds a checkbox to an icon-and-name block. mostrarCheckbox, false by default, decides whether
 * CheckboxIconeViewHolder shows it, and checked holds its state, which the holder both displays
 * and updates.
 */
package torlelor.viawebmobile.gui.bloco;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseActivity;

public abstract class CheckboxIconeBloco extends IconeNomeBloco {
       //------------------------------------------------------------------------------------------
    protected boolean                       mostrarCheckbox                     = false;
    protected boolean                       checked                             = false;
    //------------------------------------------------------------------------------------------
    protected CheckboxIconeBloco(BaseActivity baseActivity, int id, String textoNome) {
        super(baseActivity, id, textoNome);
    }

    //------------------------------------------------------------------------------------------
    @Override
    public int getViewType() {
        // The layout id serves as the view type and is the layout CheckboxIconeViewHolder
        // inflates.
        return R.layout.checkbox_icone_view4; }
    //------------------------------------------------------------------------------------------
}
