/*
 * Holds the row for a SectionHeaderBloco: createInstance inflates section_header_view, and
 * bindBloco copies the bloco's name into the label.
 */
package torlelor.viawebmobile.gui.bloco;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;

import torlelor.viawebmobile.R;

class SectionHeaderViewHolder extends BaseBlocoViewHolder
{
    private TextView nomeLabel;

    static SectionHeaderViewHolder createInstance(ViewGroup parent, ItemTouchHelper helper, BlocosTouchCallbacks callbacks)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rootView = inflater.inflate(R.layout.section_header_view, parent, false);

        SectionHeaderViewHolder instance = new SectionHeaderViewHolder(rootView, helper, callbacks);
        return instance;
    }

    private SectionHeaderViewHolder(View rootView, ItemTouchHelper helper, BlocosTouchCallbacks callbacks)
    {
        super(rootView, helper, callbacks);
        // The cast requires the view with id blocoRootView in section_header_view to be a
        // TextView.
        nomeLabel = (TextView) rootView.findViewById(R.id.blocoRootView);
    }

    @Override
    void bindBloco(IBloco bloco)
    {
        super.bindBloco(bloco); // salva o bloco na holder
        // A bloco of any other type is still stored by the base bind, but the label keeps its
        // previous text.
        if (!(bloco instanceof SectionHeaderBloco))
            return;
        SectionHeaderBloco sectionHeaderBloco = (SectionHeaderBloco)bloco;
        this.nomeLabel.setText(sectionHeaderBloco.nome);
    }
}
