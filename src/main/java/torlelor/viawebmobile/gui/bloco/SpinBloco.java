package torlelor.viawebmobile.gui.bloco;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseActivity;

public abstract class SpinBloco extends BaseBloco
{
    String aguarde;

    protected SpinBloco(BaseActivity activity, int id)
    {
        super(activity,id);
        aguarde = null;
    }

    /**
     * Updates the wait text on the bound holder without a rebind, and str must not be null. The
     * text is stored even when no holder is alive, so the next bind shows it.
     */
    public void refreshAguarde(String str)
    {
        if (str.equals(aguarde))
            return;
        aguarde=str;
        SpinViewHolder viewHolder = weakViewHolder!=null?(SpinViewHolder) weakViewHolder.get():null;
        if (viewHolder==null)
            return;
        viewHolder.aguardeSetText(str);
    }

    @Override
    public void onClick(View view)
    {

    }

    @Override
    public int getViewType() {return R.layout.spin_view;}
}
