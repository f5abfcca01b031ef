/*
 * Shows the icon chosen by an IconeNomeBloco beside the name and help text that the parent holder
 * binds.
 */
package torlelor.viawebmobile.gui.bloco;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;

import torlelor.viawebmobile.R;

class IconeNomeViewHolder extends  NomeAjudaViewHolder {

    private ImageView iconeView;

    //static

    static IconeNomeViewHolder createInstance(ViewGroup parent, ItemTouchHelper itemTouchHelper, BlocosTouchCallbacks touchCallbacks){
        // Inflated without attaching to the parent, as RecyclerView attaches item views itself.
        View iconeNomeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.icone_nome_view3, parent, false);
        return new IconeNomeViewHolder(iconeNomeView, itemTouchHelper, touchCallbacks);
    }

    IconeNomeViewHolder(View itemView, final ItemTouchHelper itemTouchHelper, final BlocosTouchCallbacks cb) {
        super(itemView, itemTouchHelper, cb);

        iconeView=(ImageView)itemView.findViewById(R.id.iconeImageView);
    }

    void bindBloco(IBloco bloco){
        super.bindBloco(bloco);

        // Other block types keep whatever the icon view already shows.
        if (!(bloco instanceof IconeNomeBloco)) return;

        IconeNomeBloco iconeNomeBloco=(IconeNomeBloco) bloco;

        // The drawable is loaded only for a real resource; a 0 icon collapses the view with GONE
        // instead, so a stale image from a recycled row is never seen.
        if (iconeNomeBloco.icone!=0) {
            Context context=iconeView.getContext();
            Drawable iconeDrawable= ContextCompat.getDrawable(context, iconeNomeBloco.icone);
            iconeView.setImageDrawable(iconeDrawable);
        }
        iconeView.setVisibility(iconeNomeBloco.icone!=0 ? View.VISIBLE : View.GONE);
    }
}
