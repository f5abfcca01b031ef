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
     * Updates the wait text on the bound holder without a rebind, and str must not be null. If the
     * text is unchanged or no holder is alive, aguarde is left as it was, so the next bind shows
     * the old text.
     */
    public void refreshAguarde(String str)
    {
        if (str.equals(aguarde))
            return;
        SpinViewHolder viewHolder = weakViewHolder!=null?(SpinViewHolder) weakViewHolder.get():null;
        if (viewHolder==null)
            return;
        aguarde=str;
        viewHolder.aguardeSetText(str);
    }

    @Override
    public void onClick(View view)
    {

    }

    @Override
    public int getViewType() {return R.layout.spin_view;}
}
