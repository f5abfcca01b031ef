/*
 * Spinner-only block with the fixed ID RecarregandoBloco, built with the number 399 and no title.
 */
package torlelor.viawebmobile.gui.conexoes;

import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.bloco.SpinBloco;

class RecarregandoBloco extends SpinBloco {

    public static final String ID = "RecarregandoBloco";

    RecarregandoBloco(BaseActivity activity) {
        super(activity, 399);
    }

    @Override
    protected String getID() {
        return ID;
    }

}
