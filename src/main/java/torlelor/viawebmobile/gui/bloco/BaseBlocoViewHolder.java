/*
 * Shows one block in a RecyclerView row and turns taps, long presses and drag-handle touches into
 * selection toggles, CAB activation and drags, passing plain taps to the block when CAB mode is
 * off. bindBloco links a block to the holder and redraws it, and unbindBloco lets the block drop
 * its weak link to the holder. cabSelected mirrors the selection last painted, so the background
 * is repainted only when the block's flag differs. dragPosicaoInicial records the position where a
 * long press or handle drag began, and desenharDrop compares it with the block's position to tell
 * a real move from a press that should toggle selection.
 */
package torlelor.viawebmobile.gui.bloco;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import torlelor.viawebmobile.R;

abstract class BaseBlocoViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener {
    IBloco bloco;
    View rootView;
    private ItemTouchHelper itemTouchHelper;
    private BlocosTouchCallbacks blocosTouchCallbacks;
    private ImageView dragHandle;
    private boolean cabSelected;
    private boolean draggingHandle;
    /**
     * -1 means no long press or handle drag is pending.
     */
    private int dragPosicaoInicial;

    BaseBlocoViewHolder(final View itemView, ItemTouchHelper itemTouchHelper, BlocosTouchCallbacks blocosTouchCallbacks) {
        super(itemView);

        this.itemTouchHelper = itemTouchHelper;
        this.blocosTouchCallbacks = blocosTouchCallbacks;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);

        rootView = itemView.findViewById(R.id.blocoRootView);
        dragHandle = itemView.findViewById(R.id.dragHandle);
        if (dragHandle != null)
            dragHandle.setOnTouchListener(this);
        draggingHandle = false;
        dragPosicaoInicial = -1;
        cabSelected = false;
    }

    void bindBloco(final IBloco bloco) {
        this.bloco = bloco;
        bloco.onBindedViewHolder(this);
        // This also clears the block's selection when CAB mode is off, before the selection is
        // painted.
        refreshDragHandle();
        if (cabSelected != bloco.cabSelected)
            desenharSelected();
    }

    private void desenharSelected() {
        if (bloco == null)
            return;

        // Alpha 63 of 255 gives a roughly quarter-opaque grey to mark a selected block.
        if (bloco.cabSelected)
            rootView.setBackgroundColor(Color.argb(63, 96, 96, 96));
        else
            rootView.setBackgroundColor(Color.TRANSPARENT);

        cabSelected = bloco.cabSelected;
    }

    void refreshDragHandle() {
        if (bloco == null)
            return;

        if (dragHandle != null)
            dragHandle.setVisibility(blocosTouchCallbacks.cabMode && bloco.canMove() ? View.VISIBLE : View.GONE);
        // Leaving CAB mode drops any selection the block still carries.
        if (!blocosTouchCallbacks.cabMode)
            bloco.cabSelected = false;

        if (cabSelected != bloco.cabSelected)
            desenharSelected();
    }

    void desenharDrag() {
        // A drag started from the handle only fades the row; a drag started by long press also
        // shrinks it to 90%.
        if (draggingHandle) {
            rootView.animate().alpha(0.7f).setDuration(200);
        } else {
            rootView.animate().
                    alpha(0.7f).scaleX(0.9f).scaleY(0.9f)
                    .setDuration(200);
        }
        rootView.setBackgroundColor(Color.argb(63, 160, 160, 160));
    }

    void desenharDrop() {
        if (bloco == null)
            return;

        if (draggingHandle) {
            rootView.animate().alpha(1f).setDuration(100);
        } else {
            rootView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(100);
        }
        draggingHandle = false;
        if (dragPosicaoInicial != -1) {
            // The same position after the drop means the row did not move: a press at position 3
            // released at 3 toggles selection, while a drop at 5 leaves selection as it was.
            if (dragPosicaoInicial == bloco.posicao) {
                /* O usuário quis selecionar o bloco (não houve drag). */
                bloco.cabSelected = !bloco.cabSelected;
                blocosTouchCallbacks.atualizarTitulo(rootView.getContext());
            }
            dragPosicaoInicial = -1;
        }
        desenharSelected();
    }

    @Override
    public void onClick(View view) {
        if (bloco == null)
            return; /* Essa condição nunca deveria ocorrer, mas e se?... */

        if (blocosTouchCallbacks.cabMode) {
            // A tap toggles selection only for deletable or editable blocks, and for movable ones
            // only when no press is pending, because desenharDrop does that toggle after a drag
            // gesture.
            if ((bloco.canDelete() || bloco.canEdit()) && (!bloco.canMove() || dragPosicaoInicial == -1)) {
                bloco.cabSelected = !bloco.cabSelected;
                blocosTouchCallbacks.atualizarTitulo(view.getContext());
                desenharSelected();
            }
        } else {
            bloco.onClick(view);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (bloco == null)
            return false;

        // Only deletable or editable blocks start CAB mode here; returning false leaves the long
        // press unconsumed.
        if ((bloco.canDelete() || bloco.canEdit()) && blocosTouchCallbacks.isLongPressDragEnabled()) {
            /* Esse onLongClick é do item inteiro, não do drag handle */
            blocosTouchCallbacks.ativarCAB((AppCompatActivity) view.getContext());
            dragPosicaoInicial = bloco.posicao;
        }
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_DOWN on the handle starts a drag right away; the touch itself is never
        // consumed.
        if (bloco != null && view == dragHandle &&
                (motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            // Blocks that are neither deletable nor editable leave the start at -1, so dropping
            // them never toggles selection.
            if (bloco.canDelete() || bloco.canEdit())
                dragPosicaoInicial = bloco.posicao;
            draggingHandle = true;
            itemTouchHelper.startDrag(this);
        }
        return false;
    }

    void unbindBloco() {
        if (bloco != null)
            bloco.onUnbindedViewHolder(this);
        bloco = null;
    }
}
