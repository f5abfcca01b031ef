/*
 * Binds a block's name to a text label and picks truncation and colour from the block's fields.
 * When no custom colour applies, it falls back to a colour state list loaded once per holder.
 */
package torlelor.viawebmobile.gui.bloco;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;

import torlelor.viawebmobile.R;

class NomeViewHolder extends  BaseBlocoViewHolder {

  TextView nomeLabel;

  private ColorStateList nomeLabelColorDefault;

  //static

  static NomeViewHolder createInstance(ViewGroup parent, ItemTouchHelper itemTouchHelper, BlocosTouchCallbacks touchCallbacks){
    View nomeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.nome_view1, parent, false);
    return new NomeViewHolder(nomeView, itemTouchHelper, touchCallbacks);
  }

  NomeViewHolder(View itemView, final ItemTouchHelper itemTouchHelper, final BlocosTouchCallbacks cb) {
    super(itemView, itemTouchHelper, cb);

    nomeLabel=(TextView)itemView.findViewById(R.id.nomeTextView);

    try {
      if (Build.VERSION.SDK_INT >= 23) {
        // API 23 added the overload taking a Theme, and null means no theme. Any parse failure is
        // swallowed and leaves the field null, so binding then uses plain black.
        nomeLabelColorDefault= ColorStateList.createFromXml(itemView.getResources(), itemView.getResources().getXml(R.drawable.text_color) , null);

      }else{
        nomeLabelColorDefault= ColorStateList.createFromXml(itemView.getResources(), itemView.getResources().getXml(R.drawable.text_color));
      }
    } catch(Exception ignored){}

  }

  void bindBloco(IBloco bloco){
    super.bindBloco(bloco);
    if (!(bloco instanceof NomeBloco)) return;

    NomeBloco nomeBloco=(NomeBloco) bloco;

    nomeLabel.setText(nomeBloco.nome);
    // truncarNoMeio shortens long names in the middle instead of at the end.
    nomeLabel.setEllipsize(nomeBloco.truncarNoMeio ? TextUtils.TruncateAt.MIDDLE : TextUtils.TruncateAt.END);

    // Custom color only when enabled; otherwise the default state list (or black)
    if (nomeBloco.enabled && nomeBloco.nomeColor!=null)
      nomeLabel.setTextColor(nomeBloco.nomeColor);
    else{
      // Also reached for disabled blocks, so the state list, not the custom colour, decides how
      // they look.
      if (nomeLabelColorDefault!=null)
        nomeLabel.setTextColor(nomeLabelColorDefault);
      else
        nomeLabel.setTextColor(Color.BLACK);
    }

    // The enabled flag lets the state list pick its disabled colour for the label.
    itemView.setEnabled(nomeBloco.enabled);
    nomeLabel.setEnabled(nomeBloco.enabled);
  }

  /**
   * Direct update used by NomeBloco.refreshNomeColor, so a colour change shows without rebinding
   * the row.
   */
  void nomeSetColor(int nomeColor){
    nomeLabel.setTextColor(nomeColor);
  }
}
