/*
 * Adds a SwitchCompat to the name-and-help row for a SwitchAjudaBloco. bindBloco copies the
 * bloco's enabled, mostrarSwitch and checked values into the switch. As the switch's listener, the
 * holder writes each user change back into checked and then calls the bloco's onClick.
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

class SwitchAjudaViewHolder extends NomeAjudaViewHolder implements CompoundButton.OnCheckedChangeListener
{
    private SwitchCompat switchControl;

    static SwitchAjudaViewHolder createInstance(ViewGroup parent, ItemTouchHelper helper, BlocosTouchCallbacks callbacks)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rootView = inflater.inflate(R.layout.switch_ajuda_view3, parent, false);

        SwitchAjudaViewHolder instance = new SwitchAjudaViewHolder(rootView, helper, callbacks);
        return instance;
    }

    private SwitchAjudaViewHolder(View rootView, ItemTouchHelper helper, BlocosTouchCallbacks callbacks)
    {
        super(rootView, helper, callbacks);
        switchControl = (SwitchCompat) rootView.findViewById(R.id.switchControl);
        switchControl.setOnCheckedChangeListener(this);
    }

    @Override
    void bindBloco(IBloco bloco)
    {
        super.bindBloco(bloco);
        if (!(bloco instanceof SwitchAjudaBloco))
            return;
        SwitchAjudaBloco switchAjudaBloco = (SwitchAjudaBloco) bloco;

        switchControl.setEnabled(switchAjudaBloco.enabled);
        // While the switch is hidden its checked state is not updated, so it may keep a previous
        // bloco's state until it is shown again.
        if (switchAjudaBloco.mostrarSwitch)
            switchControl.setChecked(switchAjudaBloco.checked);
        switchControl.setVisibility(switchAjudaBloco.mostrarSwitch ?VISIBLE:GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b)
    {
        if (!(this.bloco instanceof SwitchAjudaBloco))
            return;
        SwitchAjudaBloco switchAjudaBloco = (SwitchAjudaBloco) bloco;
        // This comparison stops the bind's own setChecked from counting as a user change: that
        // call passes the stored value, so b equals checked and onClick is not called.
        if (switchAjudaBloco.checked != b)
        {
            switchAjudaBloco.checked=b;
            // checked is updated before onClick, so the bloco already sees the new state there.
            switchAjudaBloco.onClick(rootView);
        }
    }

}
