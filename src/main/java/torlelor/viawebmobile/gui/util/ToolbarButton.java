package torlelor.viawebmobile.gui.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import torlelor.viawebmobile.gui.BaseActivity;

/***
 * Um botão utilizável em barras de botões associadas a uma activity.
 *
 */
public abstract class ToolbarButton implements View.OnClickListener {
    
    protected WeakReference<BaseActivity> weakActivity;
    protected Button botao;
    private String titulo;
    private String aguarde;
    private int icone;
    /**
     * Title, icon, colour, enabled and visibility are stored even before setIdRes binds the views,
     * and setIdRes replays them.
     */
    private Integer tituloColor;
    private boolean hidden;
    private boolean spinGirando;
    private TextView aguardeText;
    private ProgressBar spinIndicator;
    private boolean enabled;

    protected ToolbarButton(BaseActivity activity) {
        this.weakActivity = new WeakReference<>(activity);
        this.icone = 0;
        this.hidden = false;
        this.enabled = true;
        this.spinGirando = false;
    }

    /**
     * Returns without binding anything if the activity is gone. Spin and wait ids of 0 mean those
     * views are absent.
     */
    protected void setIdRes(int idBotaoAcao, int idBotaoAcao_Spin, int idBotaoAcao_TextAguarde) {
        BaseActivity activity = weakActivity.get();
        if (activity == null) return;
        botao = activity.findViewById(idBotaoAcao);
        botao.setOnClickListener(this);
        if (titulo != null) this.setTitulo(titulo);
        if (icone != 0) setIcone(icone);
        if (tituloColor != null) botao.setTextColor(tituloColor);
        setEnabled(enabled);
        if (idBotaoAcao_Spin != 0) spinIndicator = activity.findViewById(idBotaoAcao_Spin);
        if (idBotaoAcao_TextAguarde != 0) aguardeText = activity.findViewById(idBotaoAcao_TextAguarde);
        if (hidden) hide();
        else mostrarSpinGirando(spinGirando);
    }
    
    protected void setTitulo(String txt) {
        this.titulo = txt;
        if (botao == null) return;
        botao.setText(txt);
    }
    
    protected void setIcone(int iconId) {
        this.icone = iconId;
        if (botao == null) return;
        // The new icon goes only on sides that already hold a drawable, so a button with no
        // compound drawables ends up with none. An icon of 0 clears them.
        Drawable[] icons = botao.getCompoundDrawables();
        int[] iconsId = new int[]{0, 0, 0, 0};
        for (int x = 0; x < 4; x++)
            if (x < icons.length) iconsId[x] = icons[x] != null ? icone : 0;
        botao.setCompoundDrawablesWithIntrinsicBounds(iconsId[0], iconsId[1], iconsId[2], iconsId[3]);
    }
    
    protected void setTituloColor(int color) {
        this.tituloColor = color;
        if (this.botao == null) return;
        botao.setTextColor(color);
    }
    
    @Override
    public void onClick(View v) {
        onClick();
    }
    
    protected void onClick() { }
    
    public void setAguarde(String msg) {
        // só faça mudanças se o indicador spin está girando (caso contrário, não deveria ter texto aguarde)
        if (!spinGirando) return;
        // When the spinner is not turning, the message is dropped rather than kept for later.
        aguarde = msg;
        if (aguardeText == null) return;
        aguardeText.setText(msg);
        if (aguardeText.getVisibility() != View.VISIBLE) aguardeText.setVisibility(View.VISIBLE);
    }
    
    public void hide() {
        hidden = true;
        if (botao != null) botao.setVisibility(View.GONE);
        if (spinIndicator != null) spinIndicator.setVisibility(View.GONE);
        if (aguardeText != null) aguardeText.setVisibility(View.GONE);
    }
    
    public void show() {
        hidden = false;
        setEnabled(enabled);
        mostrarSpinGirando(spinGirando);
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // While hidden, the value is stored but the button is not updated.
        if (this.botao == null || hidden) return;
        botao.setClickable(enabled);
        botao.setAlpha(enabled ? 1f : 0.25f);
    }
    
    /***
     * Mostra o spin indicator da barra de ferramentas.
     *
     * @param spin true, spin para mostrar (esconde o item do menu); false, spin para esconder (mostra o item do menu)
     */
    public void mostrarSpinGirando(boolean spin) {
        spinGirando = spin;
        // When hidden, only the flag is stored; show() applies it later.
        if (hidden) return;
        if (botao != null) {
            // quando a animação de carregamento está ativa, o item do menu está escondido e não deve ser clicável
            botao.setVisibility(spin ? View.INVISIBLE : View.VISIBLE);
            botao.setClickable(!spin && enabled);
        }
        if (spinIndicator != null) spinIndicator.setVisibility(spin ? View.VISIBLE : View.GONE);
        if (aguardeText != null) {
            if (spin && aguarde != null) aguardeText.setText(aguarde);
            else aguarde = null;    // apague msg aguarde, se valor de spin é false (em outros casos, aguarde foi definido pelo método acima)
            aguardeText.setVisibility(spin && aguarde != null ? View.VISIBLE : View.GONE);
        }
    }
    
}
