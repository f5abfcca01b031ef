/*
 * A list item that only carries a section title: its name doubles as its ID, clicks do nothing,
 * and it is drawn with the section_header_view layout.
 */
package torlelor.viawebmobile.gui.bloco;

import android.view.View;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseActivity;

public class SectionHeaderBloco extends BaseBloco
{
    /**
     * Must be given; SectionHeaderViewHolder shows it as the header text and getID returns it.
     */
    String nome; // obrigatorio passar

    public SectionHeaderBloco(BaseActivity activity, int id, String name)
    {
        super(activity, id);
        this.nome = name;
    }

    @Override
    protected String getID()
    {
        return this.nome;
    }

    @Override
    public void onClick(View view)
    {

    }

    @Override
    public int getViewType() {return R.layout.section_header_view;}

}
