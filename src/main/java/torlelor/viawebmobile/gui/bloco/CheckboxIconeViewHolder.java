/*
 * Adds an optional checkbox to the icon-and-name row and keeps it in step with a
 * CheckboxIconeBloco. bindBloco copies the block's enabled, visibility and checked state into the
 * control. The change listener writes user changes back and notifies the block through its
 * onClick.
 */
package torlelor.viawebmobile.gui.bloco;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.ItemTouchHelper;

import torlelor.viawebmobile.R;

class CheckboxIconeViewHolder extends IconeNomeViewHolder implements CompoundButton.OnCheckedChangeListener {
       //------------------------------------------------------------------------------------------
    static CheckboxIconeViewHolder createInstance(ViewGroup parent, ItemTouchHelper itemTouchHelper, BlocosTouchCallbacks touchCallbacks) {
        // Inflated without attaching to the parent, as RecyclerView expects.
        View v                                  = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkbox_icone_view4, parent, false);
        CheckboxIconeViewHolder vh              = new CheckboxIconeViewHolder(v, itemTouchHelper, touchCallbacks);
        return vh;
    }
    //------------------------------------------------------------------------------------------
    private CheckBox                            checkboxControl;
    //------------------------------------------------------------------------------------------
    private CheckboxIconeViewHolder(View itemView, ItemTouchHelper itemTouchHelper, BlocosTouchCallbacks touchCallbacks) {
        super(itemView, itemTouchHelper, touchCallbacks);
        checkboxControl                         = itemView.findViewById(R.id.checkboxControl);
        checkboxControl.setOnCheckedChangeListener(this);
     }
    //------------------------------------------------------------------------------------------
    @Override
    void bindBloco(IBloco bloco) {
        super.bindBloco(bloco);
        if(!(bloco instanceof CheckboxIconeBloco))
            return;
        CheckboxIconeBloco checkboxIconeBloco   = (CheckboxIconeBloco) bloco;
        checkboxControl.setEnabled(checkboxIconeBloco.enabled);
        // The checked state is copied only when the checkbox is shown. A hidden checkbox keeps
        // whatever state an earlier binding left on it.
        if(checkboxIconeBloco.mostrarCheckbox)
            checkboxControl.setChecked(checkboxIconeBloco.checked);
        checkboxControl.setVisibility(checkboxIconeBloco.mostrarCheckbox ? View.VISIBLE : View.GONE);
    }
    //------------------------------------------------------------------------------------------
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(!(bloco instanceof CheckboxIconeBloco))
            return;
        CheckboxIconeBloco checkboxIconeBloco   = (CheckboxIconeBloco) bloco;
        // This comparison stops setChecked in bindBloco, which fires this listener, from calling
        // onClick when the view only takes on the stored value. Only a real change is stored and
        // reported, passing the row's root view.
        if(checkboxIconeBloco.checked != isChecked) {
            checkboxIconeBloco.checked = isChecked;
            checkboxIconeBloco.onClick(rootView);
        }
    }
    //------------------------------------------------------------------------------------------
}
