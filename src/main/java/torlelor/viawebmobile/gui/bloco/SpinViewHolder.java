/*
 * Row for a SpinBloco that shows only a wait caption. bindBloco shows the bloco's aguarde text, or
 * hides the caption when it is null. aguardeSetText, called from SpinBloco.refreshAguarde, changes
 * the text of a bound row without a rebind.
 */
package torlelor.viawebmobile.gui.bloco;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;

import torlelor.viawebmobile.R;

class SpinViewHolder extends BaseBlocoViewHolder
{
    private TextView aguardeText;

    static SpinViewHolder createInstance(ViewGroup parent, ItemTouchHelper helper, BlocosTouchCallbacks callbacks)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rootView = inflater.inflate(R.layout.spin_view, parent, false);

        SpinViewHolder instance = new SpinViewHolder(rootView, helper, callbacks);
        return instance;
    }

    private SpinViewHolder(View rootView, ItemTouchHelper helper, BlocosTouchCallbacks callbacks)
    {
        super(rootView, helper, callbacks);
        aguardeText = (TextView) rootView.findViewById(R.id.aguardeTextView);
    }

    @Override
    void bindBloco(IBloco bloco)
    {
        super.bindBloco(bloco);
        if (!(bloco instanceof SpinBloco))
            return;
        SpinBloco spinBloco = (SpinBloco) bloco;
        // A null aguarde hides the caption without clearing it, so stale text from a reused row
        // stays invisible.
        if (spinBloco.aguarde!=null)
            aguardeText.setText(spinBloco.aguarde);
        aguardeText.setVisibility(spinBloco.aguarde!=null ? VISIBLE:GONE);
    }

    /**
     * refreshAguarde calls equals on its argument first, so the text that arrives here is not
     * null, and showing it matches what the next bind would do.
     */
    void aguardeSetText(String texto)
    {
        aguardeText.setText(texto);
        if (aguardeText.getVisibility()!=VISIBLE)
            aguardeText.setVisibility(VISIBLE);
    }
}
