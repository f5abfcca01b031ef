package torlelor.viawebmobile.gui.bloco;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseActivity;

/**
 * Base block carrying the name text, its truncation mode, an optional custom colour and the
 * enabled state.
 */
public abstract class NomeBloco extends BaseBloco{

  protected String nome;
  protected boolean truncarNoMeio;
  protected Integer nomeColor;
  protected boolean enabled;

  //API public
  //---------------------------------------------------

  protected NomeBloco(BaseActivity activity, int deviceId, String nome) {
    super(activity, deviceId);

    this.nome = nome;
    this.truncarNoMeio =false;
    this.nomeColor=null;
    enabled=true;
  }

  //---------------------------------------------------
  // Notificação para holder

  protected void refreshNomeColor(int nomeColor){
    // A null nomeColor means no custom colour has been set yet, so the first call always proceeds.
    if (this.nomeColor!=null && this.nomeColor.equals(nomeColor)) return;

    // The colour is stored even without a bound holder, so the next bind paints it.
    this.nomeColor=nomeColor;
    NomeViewHolder holder = weakViewHolder != null ? (NomeViewHolder) weakViewHolder.get() : null;
    if (holder == null) return;

    holder.nomeSetColor(nomeColor); //notificação direta
  }

  @Override
  public int getViewType() {
    return R.layout.nome_view1;
  }

}
