/*
 * Base of each item in the blocks list: it keeps the activity weakly, its order, its list position
 * starting at RecyclerView.NO_POSITION and two flags, and declares what subclasses supply for
 * layout, editing, deleting, moving, binding and refreshing.
 */
package torlelor.viawebmobile.gui.bloco;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

import torlelor.viawebmobile.gui.BaseActivity;

public abstract class IBloco {
    protected WeakReference<BaseActivity> weakActivity;
    int ordem;
    int posicao;
    boolean revisado;
    boolean cabSelected;

    IBloco(BaseActivity activity, int ordem) {
        this.weakActivity = new WeakReference<>(activity);
        this.posicao = RecyclerView.NO_POSITION;
        this.revisado = false;
        this.cabSelected = false;
        this.ordem = ordem;
    }

    /**
     * Returns the layout id used as the item's view type, as ControlePGMBloco does.
     */
    protected abstract int getViewType();
    public abstract int getPosicao();
    /**
     * Null unless a subclass supplies an id.
     */
    protected String getID() { return null; }
    public abstract boolean canEdit();
    public abstract boolean canDelete();
    public abstract boolean canMove();

    abstract void onBindedViewHolder(BaseBlocoViewHolder vholder);
    abstract void onUnbindedViewHolder(BaseBlocoViewHolder vholder);
    abstract boolean refreshBloco();

    public abstract void onEdit();
    public abstract boolean onDelete();
    public abstract void onClick(View v);
}
