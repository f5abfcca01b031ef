/*
 * Row for a SwitchSpinBloco that places a switch beside the spinner, icon and name handled by
 * SpinIconeViewHolder. bindBloco runs the spinner bind first and then sets up the switch. The
 * holder listens to the switch and pushes each user change into the bloco's checked flag before
 * calling its onClick.
 */
package torlelor.viawebmobile.gui.bloco;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.ItemTouchHelper;

import torlelor.viawebmobile.R;

class SwitchSpinViewHolder extends SpinIconeViewHolder implements CompoundButton.OnCheckedChangeListener
{
    private SwitchCompat switchControl;

    static SwitchSpinViewHolder createInstance(ViewGroup parent, ItemTouchHelper helper, BlocosTouchCallbacks callbacks)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rootView = inflater.inflate(R.layout.switch_spin_view5, parent, false);

        SwitchSpinViewHolder instance = new SwitchSpinViewHolder(rootView, helper, callbacks);
        return instance;
    }


    private SwitchSpinViewHolder(View rootView, ItemTouchHelper helper, BlocosTouchCallbacks callbacks)
    {
        super(rootView, helper, callbacks);
        switchControl = (SwitchCompat) rootView.findViewById(R.id.switchControl);
        switchControl.setOnCheckedChangeListener(this);
    }

    @Override
    void bindBloco(IBloco bloco)
    {
        super.bindBloco(bloco);
        if (!(bloco instanceof SwitchSpinBloco))
            return;
        SwitchSpinBloco switchSpinBloco = (SwitchSpinBloco) bloco;

        switchControl.setEnabled(switchSpinBloco.enabled);
        // The switch and the spinner never show together. For example, mostrarSwitch true with
        // spinGirando true hides the switch, while mostrarSwitch true with spinGirando false shows
        // it.
        boolean visibilidade = switchSpinBloco.mostrarSwitch && !switchSpinBloco.spinGirando;
        // A hidden switch keeps whatever checked state it last had.
        if (visibilidade)
            switchControl.setChecked(switchSpinBloco.checked);
        switchControl.setVisibility(visibilidade?VISIBLE:GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b)
    {
        if (!(this.bloco instanceof SwitchSpinBloco))
            return;
        SwitchSpinBloco switchSpinBloco = (SwitchSpinBloco) bloco;
        // setChecked during bind passes the stored value, so this check keeps a rebind from firing
        // onClick; only a real toggle updates checked and then calls the bloco.
        if (switchSpinBloco.checked != b)
        {
            switchSpinBloco.checked=b;
            switchSpinBloco.onClick(rootView);
        }
    }

}
