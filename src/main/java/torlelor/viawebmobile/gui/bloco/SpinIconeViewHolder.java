/*
 * Adds a spinner and a wait caption to the icon-and-name row for a SpinIconeBloco. bindBloco shows
 * the spinner only while spinGirando is set, and the caption only when aguarde is also not null.
 * aguardeSetText is how SpinIconeBloco.refreshAguarde updates the caption of a bound row in place.
 */
package torlelor.viawebmobile.gui.bloco;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;

import torlelor.viawebmobile.R;

class SpinIconeViewHolder extends IconeNomeViewHolder
{
    ProgressBar spinIndicator;
    private TextView aguardeText;

    static SpinIconeViewHolder createInstance(ViewGroup parent, ItemTouchHelper helper, BlocosTouchCallbacks callbacks)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rootView = inflater.inflate(R.layout.spin_icone_view4, parent, false);

        SpinIconeViewHolder instance = new SpinIconeViewHolder(rootView, helper, callbacks);
        return instance;
    }

    /**
     * Not private, unlike the other holders' constructors, because SwitchSpinViewHolder extends
     * this class and calls it.
     */
    SpinIconeViewHolder(View rootView, ItemTouchHelper helper, BlocosTouchCallbacks callbacks)
    {
        super(rootView, helper, callbacks);
        spinIndicator = (ProgressBar) rootView.findViewById(R.id.spinIndicator);
        aguardeText = (TextView) rootView.findViewById(R.id.aguardeTextView);
    }

    @Override
    void bindBloco(IBloco bloco)
    {
        super.bindBloco(bloco);
        if (!(bloco instanceof SpinIconeBloco))
            return;
        SpinIconeBloco spinIconeBloco = (SpinIconeBloco) bloco;
        spinIndicator.setVisibility(spinIconeBloco.spinGirando ?VISIBLE:GONE);
        // Example: spinGirando true with aguarde "x" shows both views. spinGirando false hides the
        // caption even when aguarde is set, and its old text is kept.
        if (spinIconeBloco.spinGirando && spinIconeBloco.aguarde!=null)
            aguardeText.setText(spinIconeBloco.aguarde);
        aguardeText.setVisibility(spinIconeBloco.spinGirando && spinIconeBloco.aguarde!=null ?VISIBLE:GONE);
    }
    /**
     * Forces the caption visible; refreshAguarde only calls this while spinGirando is set, which
     * matches what a bind would show.
     */
    void aguardeSetText(String str)
    {
        aguardeText.setText(str);
        if (aguardeText.getVisibility()!=VISIBLE)
            aguardeText.setVisibility(VISIBLE);
    }
}
