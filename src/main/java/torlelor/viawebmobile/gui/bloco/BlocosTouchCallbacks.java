/*
 * Handles drag-and-drop reordering and the contextual action bar (CAB) for the block list. As an
 * ItemTouchHelper callback, it allows vertical drag only on blocks whose canMove() is true, and
 * only after habilitarContextualActionBar has set cabEnabled. Each move goes to
 * BlocosAdapter.moverBloco. As an ActionMode callback, it inflates the configured menu and shows
 * or hides the edit and delete items from the adapter's selection checks. It forwards item clicks
 * to MenuCabCallback. When the mode closes, it clears cabMode and has the adapter refresh drag
 * handles and save the order. A drag that ends outside CAB mode saves the order at once.
 */
package torlelor.viawebmobile.gui.bloco;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

import torlelor.viawebmobile.R;

class BlocosTouchCallbacks extends ItemTouchHelper.Callback implements ActionMode.Callback
{
    // adapter dos blocos
    private WeakReference<BlocosAdapter> blocosAdapter;

    // action mode (ContextualActionBar)
    private int tituloDefault;
    /**
     * Menu resource inflated in onCreateActionMode; it stays 0 until habilitarContextualActionBar
     * runs.
     */
    private int menuCab;
    /**
     * Held weakly, so once the callback is collected onActionItemClicked returns false and no item
     * is handled.
     */
    private WeakReference<BlocosAdapter.MenuCabCallback> menuCallback;

    /**
     * True between onCreateActionMode and onDestroyActionMode; BlocosAdapter.saveInstanceState
     * reads it to decide whether to store the selection.
     */
    boolean cabMode; // em modo CAB
    /**
     * Set only by habilitarContextualActionBar; it turns on long-press drag even outside CAB mode
     * and is required by ativarCAB.
     */
    private boolean cabEnabled; // drag and drop habilitado na CAB mode
    private @Nullable ActionMode actionMode;
    private MenuItem editMenuItem;
    private MenuItem deleteMenuItem;

    BlocosTouchCallbacks(@NonNull BlocosAdapter adapter)
    {
        super();
        this.blocosAdapter = new WeakReference<>(adapter);
        this.cabEnabled = false;
        this.cabMode = false;
    }

    // getMovementFlags() ----------------------------------------------------------
    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder)
    {
        BaseBlocoViewHolder vh = (BaseBlocoViewHolder) viewHolder;
        IBloco obj = vh.bloco;
        // A holder with no bound bloco, or one whose canMove() is false, gets 0 drag flags, so no
        // drag starts on it.
        int dragFlags = (obj != null && obj.canMove()) ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;

        // swipe desabilitado
        int swipeFlags = 0;
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

// drag and drop ------------------------------------------------------------------------
    // isLongPressDragEnabled() ----------------------------------------------------------
    @Override
    public boolean isLongPressDragEnabled()
    {
        // -- habilita drag and drop (long Press) quando a CAB foi habilitada
        return cabEnabled;
    }

    // onSelectedChanged() ---------------------------------------------------------------
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Swipe flags are always 0, so a non-idle state here is the start of a drag.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) { // dragging
            BaseBlocoViewHolder vh = ((BaseBlocoViewHolder) viewHolder);
            vh.desenharDrag();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    // clearView() -----------------------------------------------------------------------
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // notifica o holder que o drag and drop terminou
        ((BaseBlocoViewHolder) viewHolder).desenharDrop();

        // drag and drop terminou fora do cabMode, notifica o adapter para salvar a ordem
        BlocosAdapter adapter = this.blocosAdapter.get();
        // In CAB mode, saving waits for onDestroyActionMode; outside it, each drop saves through
        // onFinishCAB, which saves only if the order changed and then may start a sync.
        if (!this.cabMode && adapter != null) {
            adapter.onFinishCAB();
        }
    }

    // onSwiped() ------------------------------------------------------------------------
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i)
    {
        // swipe desabilitado, nada a fazer
    }

    // onMove() --- manipular o move ----------------------------------------------------------------------
    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder viewHolderTo)
    {
        BaseBlocoViewHolder vh = (BaseBlocoViewHolder) viewHolder;
        BaseBlocoViewHolder vh2 = (BaseBlocoViewHolder) viewHolderTo;
        IBloco oFrom = vh.bloco;
        IBloco oTo = vh2.bloco;
        // move o bloco no adapter
        BlocosAdapter blocosAdapter = (BlocosAdapter) recyclerView.getAdapter();
        if (blocosAdapter != null) {
            // moverBloco moves the item, updates posicao over the affected range and renumbers
            // ordem below the destination, so the next save persists this order.
            blocosAdapter.moverBloco(oFrom, oTo);
        }
        return true;
    }

    // CallBacks ----------------------------------------------------------------------------
    void habilitarContextualActionBar(int tituloDefault, int menuCab, BlocosAdapter.MenuCabCallback menuCallback) {
        this.tituloDefault = tituloDefault;
        this.menuCab = menuCab;
        this.menuCallback = new WeakReference<>(menuCallback);
        this.cabEnabled = true;
    }

    void ativarCAB(AppCompatActivity activity) {
        // Starting the mode while it is active would create a second ActionMode; a call before
        // habilitarContextualActionBar does nothing.
        if (cabEnabled && !cabMode)
            activity.startSupportActionMode(this);
    }

    // interface ActionMode.Callback (cab mode) ---------------
    @Override // onCreateActionMode()
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        cabMode = true;
        actionMode = mode; // referencia local para poder fechar
        // inflar menu e obter MenuItem para options dinamicas
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(menuCab, menu);
        this.editMenuItem = menu.findItem(R.id.item_edit);
        // Only one delete-like item is expected; the three ids are tried in turn and the first
        // found wins, so the menu may define any of them.
        this.deleteMenuItem = menu.findItem(R.id.item_desativar); // ativo (default)
        if (this.deleteMenuItem == null)
            this.deleteMenuItem = menu.findItem(R.id.item_ocultar);
        if (this.deleteMenuItem == null)
            this.deleteMenuItem = menu.findItem(R.id.item_excluir_x);

        // With a null context the title is always the default one.
        atualizarTitulo(null);
        BlocosAdapter adapter;
        adapter = blocosAdapter.get();
        // Lets every bound holder redraw its drag handle for CAB mode.
        if (adapter != null) adapter.onToggleCAB(); // notifica
        return true;
    }

    @Override // onPrepareActionMode()
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // examina todos os items selecionados e verifica se podem ser editados/deletados
        boolean ret = false;
        BlocosAdapter adapter;
        if ((adapter = blocosAdapter.get()) == null)
            return false; // sem adapter
        if (editMenuItem != null) {
            boolean v = adapter.canShowEdit();
            if (editMenuItem.isVisible() != v) {
                editMenuItem.setVisible(v);
                ret = true;
            }
        }
        if (deleteMenuItem != null) {
            boolean v = adapter.canShowDelete();
            if (deleteMenuItem.isVisible() != v) {
                deleteMenuItem.setVisible(v);
                ret = true;
            }
        }
        return ret;
    }

    void atualizarTitulo(@Nullable Context context) {
        int selCount = 0;
        BlocosAdapter adapter;
        if ((adapter = blocosAdapter.get()) != null)
            selCount = adapter.getSelectedCount();
        if (actionMode == null)
            return;
        // With 3 blocks selected and a context, the plural string receives 3 both as quantity and
        // as argument; with 0 selected or no context, tituloDefault is shown.
        if (selCount == 0 || context == null)
            actionMode.setTitle(tituloDefault); // titulo default
        else
            actionMode.setTitle(context.getResources().getQuantityString(R.plurals.X_selecionados, selCount, selCount));
        // invalidate makes onPrepareActionMode run again, so edit and delete visibility follow the
        // new selection.
        if (editMenuItem != null || deleteMenuItem != null) actionMode.invalidate(); // atualiza o menu
    }

    // action items
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // notifica o callback para as acoes
        BlocosAdapter.MenuCabCallback menuCallback = this.menuCallback != null ?
                this.menuCallback.get() : null;
        if (menuCallback == null)
            return false; // menu desabilitado
        boolean ret = menuCallback.onMenuItemClick(item.getItemId());
        // Finishing leads to onDestroyActionMode, which saves the order; a false result keeps the
        // mode open.
        if (ret) mode.finish();
        return ret;
    }

    void fecharCAB() {
        // Cleanup is left to onDestroyActionMode, so closing by code and by the user follow the
        // same path.
        if (this.actionMode != null)
            this.actionMode.finish(); // o resto eh feito no callback
    }
    
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Reset before notifying, so a new ativarCAB can start a mode again.
        cabMode = false;
        actionMode = null;
        BlocosAdapter adapter = blocosAdapter.get();
        if (adapter != null) {
            adapter.onToggleCAB(); // notifica os holders para refresh do dragHandle
            // If the order was saved and the activity is a BaseSyncActivity, this also starts a
            // sync.
            adapter.onFinishCAB(); // salva a ordem, se alterada
        }
    }
}
