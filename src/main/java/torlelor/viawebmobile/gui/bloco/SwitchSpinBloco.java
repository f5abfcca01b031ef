/*
 * Adds a switch to the spinner-and-icon item; subclasses set mostrarSwitch and checked, both false
 * at first, and SwitchSpinViewHolder draws the switch.
 */
package torlelor.viawebmobile.gui.bloco;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseActivity;

public abstract class SwitchSpinBloco extends SpinIconeBloco
{
    protected boolean mostrarSwitch;
    protected boolean checked;

    protected SwitchSpinBloco(BaseActivity activity, int id, String name)
    {
        super(activity, id, name);
        mostrarSwitch = false;
        checked=false;
    }

    @Override
    public int getViewType() {return R.layout.switch_spin_view5;}
}
