/*
 * Adds two help lines under the name bound by NomeViewHolder, greys selected message rows, and
 * lets the block update the first line directly through ajuda1SetText.
 */
package torlelor.viawebmobile.gui.bloco;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.mensagem.MensagemBloco;

class NomeAjudaViewHolder extends NomeViewHolder {

    private TextView ajuda1Label;
    private TextView ajuda2Label;

    //static

    static NomeAjudaViewHolder createInstance(ViewGroup parent, ItemTouchHelper itemTouchHelper, BlocosTouchCallbacks touchCallbacks){
        View nomeAjudaView = LayoutInflater.from(parent.getContext()).inflate(R.layout.nome_ajuda_view2, parent, false);
        return new NomeAjudaViewHolder(nomeAjudaView, itemTouchHelper, touchCallbacks);
    }

    NomeAjudaViewHolder(View itemView, final ItemTouchHelper itemTouchHelper, final BlocosTouchCallbacks cb) {
        super(itemView, itemTouchHelper, cb);

        ajuda1Label=(TextView)itemView.findViewById(R.id.ajuda1TextView);
        ajuda2Label=(TextView)itemView.findViewById(R.id.ajuda2TextView);
        // Taps on the second help line go to this holder's onClick, handled in the base class.
        ajuda2Label.setOnClickListener(this);
    }

    void bindBloco(IBloco bloco){
        super.bindBloco(bloco);
        if (!(bloco instanceof NomeAjudaBloco)) return;

        NomeAjudaBloco nomeAjudaBloco=(NomeAjudaBloco) bloco;

        // Set even when null, which clears the text of a recycled row; the second line keeps old
        // text when null but is then hidden.
        ajuda1Label.setText(nomeAjudaBloco.ajuda1);
        if (nomeAjudaBloco.ajuda2!=null) ajuda2Label.setText(nomeAjudaBloco.ajuda2);

        ajuda2Label.setVisibility(nomeAjudaBloco.ajuda2!=null ? View.VISIBLE : View.GONE);

        // The first line stays visible, even if empty, whenever a second line exists.
        ajuda1Label.setVisibility(nomeAjudaBloco.ajuda1 !=null || nomeAjudaBloco.ajuda2!=null ? View.VISIBLE : View.GONE);

        // Highlight selected messages
        if (bloco instanceof MensagemBloco) {
            MensagemBloco mensagemBloco = (MensagemBloco) bloco;
            if (mensagemBloco.getSelected()) {
                // Alpha 63 of 255 gives a light translucent grey; 0 below is fully transparent and
                // clears the highlight when the row is reused.
                rootView.setBackgroundColor(Color.argb(63,96,96,96));
            } else {
                rootView.setBackgroundColor(0);
            }
        }

        ajuda1Label.setEnabled(nomeAjudaBloco.enabled);
    }

    void ajuda1SetText(String ajuda){
        ajuda1Label.setText(ajuda);
        // Direct update from the block: shows the line again if a bind had hidden it because both
        // help texts were null.
        if (ajuda1Label.getVisibility()!=View.VISIBLE) ajuda1Label.setVisibility(View.VISIBLE);
    }
}
