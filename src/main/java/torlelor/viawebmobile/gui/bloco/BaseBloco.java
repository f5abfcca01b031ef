/*
 * Supplies default block behaviour: the block keeps only a weak link to the view holder now
 * showing it, and is movable but neither deletable nor editable, with deletion reporting success
 * and refresh reporting no change.
 */
package torlelor.viawebmobile.gui.bloco;

import java.lang.ref.WeakReference;

import torlelor.viawebmobile.gui.BaseActivity;

abstract public class BaseBloco extends IBloco {
    protected WeakReference<BaseBlocoViewHolder> weakViewHolder;

    protected BaseBloco(BaseActivity activity, int posicao) {
        super(activity, posicao);
    }

    @Override
    void onBindedViewHolder(BaseBlocoViewHolder viewHolder) {
        weakViewHolder = new WeakReference<>(viewHolder);
    }

    @Override
    void onUnbindedViewHolder(BaseBlocoViewHolder viewHolder) {
        BaseBlocoViewHolder thisHolder = weakViewHolder != null ? weakViewHolder.get() : null;
        // The link is cleared only if it still points at this holder, so a late unbind of an older
        // holder cannot wipe out a newer bind.
        if (thisHolder == viewHolder) {
            weakViewHolder = null;
        }
    }

    @Override
    public int getPosicao() {
        return posicao;
    }

    @Override
    public boolean canDelete() {
        return false;
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    @Override
    public boolean canMove() {
        return true;
    }

    @Override
    public boolean onDelete() {
        return true;
    }

    @Override
    public void onEdit() {
    }

    @Override
    public boolean refreshBloco() {
        return false;
    }
}
