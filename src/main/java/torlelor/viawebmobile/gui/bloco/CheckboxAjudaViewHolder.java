/*
 * Adds an optional checkbox to the named help row and keeps it in step with a CheckboxAjudaBloco.
 * bindBloco copies the block's enabled, visibility and checked state into the control. The change
 * listener writes user changes back and notifies the block through its onClick.
 */
package torlelor.viawebmobile.gui.bloco;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.ItemTouchHelper;

import torlelor.viawebmobile.R;

class CheckboxAjudaViewHolder extends NomeAjudaViewHolder implements CompoundButton.OnCheckedChangeListener {
       //------------------------------------------------------------------------------------------
    static CheckboxAjudaViewHolder createInstance(ViewGroup parent, ItemTouchHelper itemTouchHelper, BlocosTouchCallbacks touchCallbacks) {
        // Inflated without attaching to the parent, as RecyclerView expects.
        View v                                  = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkbox_ajuda_view3, parent, false);
        CheckboxAjudaViewHolder vh              = new CheckboxAjudaViewHolder(v, itemTouchHelper, touchCallbacks);
        return vh;
    }
    //------------------------------------------------------------------------------------------
    private CheckBox                            checkboxControl;
    //------------------------------------------------------------------------------------------
    private CheckboxAjudaViewHolder(View itemView, ItemTouchHelper itemTouchHelper, BlocosTouchCallbacks touchCallbacks) {
        super(itemView, itemTouchHelper, touchCallbacks);
        checkboxControl                         = itemView.findViewById(R.id.checkboxControl);
        checkboxControl.setOnCheckedChangeListener(this);
     }
    //------------------------------------------------------------------------------------------
    @Override
    void bindBloco(IBloco bloco) {
        super.bindBloco(bloco);
        if(!(bloco instanceof CheckboxAjudaBloco))
            return;
        CheckboxAjudaBloco checkboxAjudaBloco   = (CheckboxAjudaBloco) bloco;
        checkboxControl.setEnabled(checkboxAjudaBloco.enabled);
        // The checked state is copied only when the checkbox is shown. A hidden checkbox keeps
        // whatever state an earlier binding left on it.
        if(checkboxAjudaBloco.mostrarCheckbox)
            checkboxControl.setChecked(checkboxAjudaBloco.checked);
        checkboxControl.setVisibility(checkboxAjudaBloco.mostrarCheckbox ? View.VISIBLE : View.GONE);
    }
    //------------------------------------------------------------------------------------------
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(!(bloco instanceof CheckboxAjudaBloco))
            return;
        CheckboxAjudaBloco checkboxAjudaBloco   = (CheckboxAjudaBloco) bloco;
        // This comparison stops setChecked in bindBloco, which fires this listener, from calling
        // onClick when the view only takes on the stored value. Only a real change is stored and
        // reported, passing the row's root view.
        if(checkboxAjudaBloco.checked != isChecked) {
            checkboxAjudaBloco.checked = isChecked;
            checkboxAjudaBloco.onClick(rootView);
        }
    }
    //------------------------------------------------------------------------------------------
}
