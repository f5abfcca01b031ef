package torlelor.viawebmobile.gui.bloco;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseActivity;

public abstract class SpinIconeBloco extends IconeNomeBloco
{

    protected boolean spinGirando;
    protected String aguarde;

    protected SpinIconeBloco(BaseActivity activity, int id, String name)
    {
        super(activity, id, name);
        spinGirando=false;
        aguarde = null;
    }

    /**
     * Like SpinBloco.refreshAguarde, but ignored unless spinGirando is set. aguarde is stored even
     * when no holder is bound, so a later bind shows it.
     */
    public void refreshAguarde(String str)
    {
        if (spinGirando==false || str.equals(aguarde))
            return;
        aguarde=str;
        SpinIconeViewHolder viewHolder = weakViewHolder!=null?(SpinIconeViewHolder) weakViewHolder.get():null;
        if (viewHolder==null)
            return;
        viewHolder.aguardeSetText(str);
    }

    @Override
    public int getViewType() {return R.layout.spin_icone_view4;}
}
