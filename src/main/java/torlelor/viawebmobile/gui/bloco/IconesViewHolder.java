/*
 * Binds a row of up to eight tappable icons from an IconesBloco and frames the selected one. The
 * frame is built from separator strips between icons plus a top and bottom bevel per slot; sel01
 * is the left edge of the first slot and each later strip sits to the right of its slot. bindBloco
 * sets images and frame visibility from the block's icones array and itemSelecionado, and onClick
 * turns a tap on slot n into the block's onClick(n).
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
import torlelor.viawebmobile.gui.configicone.IconesBloco;

class IconesViewHolder extends BaseBlocoViewHolder {

  private ImageView i1icon;
  private ImageView i2icon;
  private ImageView i3icon;
  private ImageView i4icon;
  private ImageView i5icon;
  private ImageView i6icon;
  private ImageView i7icon;
  private ImageView i8icon;

  /**
   * Nine strips for eight slots: the digits in each name are its two neighbours, with 0 and 9 the
   * outer edges.
   */
  private View s01view;
  private View s12view;
  private View s23view;
  private View s34view;
  private View s45view;
  private View s56view;
  private View s67view;
  private View s78view;
  private View s89view;


  private View top1view;
  private View top2view;
  private View top3view;
  private View top4view;
  private View top5view;
  private View top6view;
  private View top7view;
  private View top8view;

  private View bottom1view;
  private View bottom2view;
  private View bottom3view;
  private View bottom4view;
  private View bottom5view;
  private View bottom6view;
  private View bottom7view;
  private View bottom8view;

  //static

  static IconesViewHolder createInstance(ViewGroup parent, ItemTouchHelper itemTouchHelper, BlocosTouchCallbacks touchCallbacks){
    View iconesView = LayoutInflater.from(parent.getContext()).inflate(R.layout.icones_view, parent, false);
    return new IconesViewHolder(iconesView, itemTouchHelper, touchCallbacks);
  }

  //private

  private IconesViewHolder(View itemView, final ItemTouchHelper itemTouchHelper, final BlocosTouchCallbacks cb) {
    super(itemView, itemTouchHelper, cb);

    i1icon=(ImageView)itemView.findViewById(R.id.i1ImageView);
    i2icon=(ImageView)itemView.findViewById(R.id.i2ImageView);
    i3icon=(ImageView)itemView.findViewById(R.id.i3ImageView);
    i4icon=(ImageView)itemView.findViewById(R.id.i4ImageView);
    i5icon=(ImageView)itemView.findViewById(R.id.i5ImageView);
    i6icon=(ImageView)itemView.findViewById(R.id.i6ImageView);
    i7icon=(ImageView)itemView.findViewById(R.id.i7ImageView);
    i8icon=(ImageView)itemView.findViewById(R.id.i8ImageView);

    // Every icon routes its taps to this holder's onClick, which maps the view id back to a slot
    // index.
    i1icon.setOnClickListener(this);
    i2icon.setOnClickListener(this);
    i3icon.setOnClickListener(this);
    i4icon.setOnClickListener(this);
    i5icon.setOnClickListener(this);
    i6icon.setOnClickListener(this);
    i7icon.setOnClickListener(this);
    i8icon.setOnClickListener(this);

    s01view=(View)itemView.findViewById(R.id.sel01View);
    s12view=(View)itemView.findViewById(R.id.sel12View);
    s23view=(View)itemView.findViewById(R.id.sel23View);
    s34view=(View)itemView.findViewById(R.id.sel34View);
    s45view=(View)itemView.findViewById(R.id.sel45View);
    s56view=(View)itemView.findViewById(R.id.sel56View);
    s67view=(View)itemView.findViewById(R.id.sel67View);
    s78view=(View)itemView.findViewById(R.id.sel78View);
    s89view=(View)itemView.findViewById(R.id.sel89View);

    top1view=itemView.findViewById(R.id.top1View);
    top2view=itemView.findViewById(R.id.top2View);
    top3view=itemView.findViewById(R.id.top3View);
    top4view=itemView.findViewById(R.id.top4View);
    top5view=itemView.findViewById(R.id.top5View);
    top6view=itemView.findViewById(R.id.top6View);
    top7view=itemView.findViewById(R.id.top7View);
    top8view=itemView.findViewById(R.id.top8View);

    bottom1view=itemView.findViewById(R.id.bottom1View);
    bottom2view=itemView.findViewById(R.id.bottom2View);
    bottom3view=itemView.findViewById(R.id.bottom3View);
    bottom4view=itemView.findViewById(R.id.bottom4View);
    bottom5view=itemView.findViewById(R.id.bottom5View);
    bottom6view=itemView.findViewById(R.id.bottom6View);
    bottom7view=itemView.findViewById(R.id.bottom7View);
    bottom8view=itemView.findViewById(R.id.bottom8View);
  }

  void bindBloco(IBloco bloco){
    super.bindBloco(bloco);

    // Other block types leave the icons untouched.
    if (!(bloco instanceof IconesBloco)) return;

    IconesBloco iconesBloco=(IconesBloco) bloco;

    ImageView[] iconesImageView={
            i1icon,
            i2icon,
            i3icon,
            i4icon,
            i5icon,
            i6icon,
            i7icon,
            i8icon
    };

    // Starts at s12, so index i is the strip to the right of slot i; s01 has no slot on its left
    // and is set apart.
    View[] selRectsView={
            s12view,
            s23view,
            s34view,
            s45view,
            s56view,
            s67view,
            s78view,
            s89view
    };


    View[] topBevelsView={
            top1view,
            top2view,
            top3view,
            top4view,
            top5view,
            top6view,
            top7view,
            top8view
    };

    View[] bottomBevelsView={
            bottom1view,
            bottom2view,
            bottom3view,
            bottom4view,
            bottom5view,
            bottom6view,
            bottom7view,
            bottom8view
    };

    // The left edge shows only when the first slot is selected.
    s01view.setVisibility(iconesBloco.itemSelecionado==0 ? View.VISIBLE : View.INVISIBLE);

    int i;
    // icones must hold at most eight entries, or the view arrays would be indexed past their end.
    for(i=0; i<iconesBloco.icones.length; ++i) {
      if (iconesBloco.icones[i]!=0) {
        Context context=iconesImageView[i].getContext();
        Drawable iconeDrawable= ContextCompat.getDrawable(context, iconesBloco.icones[i]);
        iconesImageView[i].setImageDrawable(iconeDrawable);
      }
      // A 0 entry keeps its slot as INVISIBLE so the row spacing stays, unlike the slots past the
      // array's end.
      iconesImageView[i].setVisibility(iconesBloco.icones[i]!=0 ? View.VISIBLE : View.INVISIBLE);

      // With itemSelecionado 2, strip index 1 (s23) shows because 2 == i + 1 and strip index 2
      // (s34) because 2 == i, with bevels only at index 2, so slot 2 is boxed on all four sides. A
      // value outside the array, such as -1, shows no frame.
      selRectsView[i].setVisibility(iconesBloco.itemSelecionado == i || iconesBloco.itemSelecionado == i + 1 ? View.VISIBLE : View.INVISIBLE);
      topBevelsView[i].setVisibility(iconesBloco.itemSelecionado == i ? View.VISIBLE : View.INVISIBLE);
      bottomBevelsView[i].setVisibility(iconesBloco.itemSelecionado == i ? View.VISIBLE : View.INVISIBLE);
    }

    // Continues from where the first loop stopped and collapses unused slots with GONE; with eight
    // icons nothing runs here.
    for(; i<8; ++i) {
      iconesImageView[i].setVisibility(View.GONE);
      selRectsView[i].setVisibility(View.GONE);
      topBevelsView[i].setVisibility(View.GONE);
      bottomBevelsView[i].setVisibility(View.GONE);
    }
  }

  //---------------------------------------------------
  //Click

  @Override
  public void onClick(View v) {
    // The block field comes from the base holder. Each icon case returns, while taps on other
    // views, or with another block type, fall through to the base handler.
    if (bloco instanceof IconesBloco) {
      IconesBloco iconesBloco=(IconesBloco) bloco;

      switch (v.getId()) {
        case R.id.i1ImageView: iconesBloco.onClick(0); return;
        case R.id.i2ImageView: iconesBloco.onClick(1); return;
        case R.id.i3ImageView: iconesBloco.onClick(2); return;
        case R.id.i4ImageView: iconesBloco.onClick(3); return;
        case R.id.i5ImageView: iconesBloco.onClick(4); return;
        case R.id.i6ImageView: iconesBloco.onClick(5); return;
        case R.id.i7ImageView: iconesBloco.onClick(6); return;
        case R.id.i8ImageView: iconesBloco.onClick(7); return;
        default: break;
      }
    }
    super.onClick(v);
  }

}
