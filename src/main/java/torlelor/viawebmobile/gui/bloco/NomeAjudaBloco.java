package torlelor.viawebmobile.gui.bloco;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseActivity;

/**
 * Name block with two optional help lines below the name.
 */
public abstract class NomeAjudaBloco extends NomeBloco{

  protected String ajuda1=null;
  protected String ajuda2=null;

  //API public
  //---------------------------------------------------

  protected NomeAjudaBloco(BaseActivity activity, int deviceId, String nome) {
    super(activity, deviceId, nome);
  }

  //---------------------------------------------------
  // Notificação para holder

  @Override
  public int getViewType() {
    return R.layout.nome_ajuda_view2;
  }
  //---------------------------------------------------


  protected void refreshAjuda1(String ajuda1){
    // ajuda1 must not be null here. The field is stored even without a bound holder, so the next
    // bind shows the new text.
    if (ajuda1.equals(this.ajuda1)) return;

    this.ajuda1 = ajuda1;
    NomeAjudaViewHolder holder = weakViewHolder != null ? (NomeAjudaViewHolder) weakViewHolder.get() : null;
    if (holder == null) return;

    holder.ajuda1SetText(ajuda1); //notificação direta
  }

}
