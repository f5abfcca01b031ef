/*
 * Binds a ControlePGMBloco to a list row and turns the user's touches into on/off requests.
 * bindBloco picks the visible controls from the block's control type and whether it has an off
 * label: a slide for the SLIDE types; for BUTTON and HOLD, two controls when there is an off label
 * and one when there is not; and none while the block's spinner runs. Every press path ends in
 * pgmButtonClick, which starts the spinner, hides the controls and passes true or false to the
 * block's PGMButtonCallback. For SLIDE_CLICK the slide only arms a confirmation button that
 * reverts to the slide after three seconds.
 */
package torlelor.viawebmobile.gui.bloco;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.PGMData;
import torlelor.viawebmobile.gui.util.HoldButton;
import torlelor.viawebmobile.gui.util.SlideButton;

class ControlePGMViewHolder extends SpinIconeViewHolder implements CompoundButton.OnCheckedChangeListener,
                                                                   SlideButton.SlideButtonCallback, HoldButton.HoldButtonCallback,
                                                                   View.OnTouchListener, Runnable
{
    private CheckBox checkboxControl;
    private TextView nomePGMLabel;
    private SlideButton slideButton;
    private Button ligarButton, desligarButton;
    private HoldButton ligarHoldButton, desligarHoldButton;
    private Button ativarButton;
    private HoldButton ativarHoldButton;

    /**
     * Direction sent by the single ativarButton; stays true for a plain single button and is set
     * by the slide in SLIDE_CLICK mode. bindBloco resets it.
     */
    private boolean confirmacao = true;

    private ControlePGMViewHolder(View view, ItemTouchHelper touchHelper, BlocosTouchCallbacks touchCallbacks) {
        super(view, touchHelper, touchCallbacks);

        checkboxControl = view.findViewById(R.id.checkboxControl);
        checkboxControl.setOnCheckedChangeListener(this);

        nomePGMLabel = view.findViewById(R.id.nomePGMTextView);
        slideButton = view.findViewById(R.id.slideButton);
        slideButton.setCallback(this);
        // Row touches go to onTouch so the slide button sees them before the base holder.
        view.setOnTouchListener(this);

        ligarButton = view.findViewById(R.id.ligarButton);
        ligarButton.setOnClickListener(this);
        desligarButton = view.findViewById(R.id.desligarButton);
        desligarButton.setOnClickListener(this);

        ligarHoldButton = view.findViewById(R.id.ligarHoldButton);
        ligarHoldButton.setCallback(this);
        desligarHoldButton = view.findViewById(R.id.desligarHoldButton);
        desligarHoldButton.setCallback(this);

        ativarButton = view.findViewById(R.id.ativarButton);
        ativarButton.setOnClickListener(this);

        ativarHoldButton = view.findViewById(R.id.ativarHoldButton);
        ativarHoldButton.setCallback(this);
    }

    /**
     * Inflates the same layout that ControlePGMBloco reports as its view type.
     */
    static ControlePGMViewHolder createInstance(ViewGroup parent, ItemTouchHelper touchHelper, BlocosTouchCallbacks touchCallbacks) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.controle_pgm_view5, parent, false);
        return new ControlePGMViewHolder(v, touchHelper, touchCallbacks);
    }

    @Override
    void bindBloco(IBloco bloco) {
        super.bindBloco(bloco);
        if (!(bloco instanceof ControlePGMBloco))
            return;
        ControlePGMBloco blc = (ControlePGMBloco)bloco;
        // With a control type, name and message go in the dedicated label, truncated in the middle
        // or at the end as the block asks; without one the base name label is used and overwritten
        // only when there is a message.
        if (blc.controlePGM != null) {
            if (blc.msgAtivacao != null)
                nomePGMLabel.setText(blc.nome + " - " + blc.msgAtivacao);
            else
                nomePGMLabel.setText(blc.nome);
            nomePGMLabel.setEllipsize(blc.truncarNoMeio ? TextUtils.TruncateAt.MIDDLE : TextUtils.TruncateAt.END);
        } else if (blc.msgAtivacao != null) {
            nomeLabel.setText(blc.nome + " - " + blc.msgAtivacao);
        }
        nomeLabel.setVisibility(blc.controlePGM == null ? View.VISIBLE : View.GONE);
        nomePGMLabel.setVisibility(blc.controlePGM == null ? View.GONE : View.VISIBLE);

        checkboxControl.setEnabled(blc.enabled);

        // setChecked fires onCheckedChanged, but the value equals blc.checked so the listener does
        // nothing and binding is not taken as a click.
        if (blc.mostrarCheckbox)
            checkboxControl.setChecked(blc.checked);
        checkboxControl.setVisibility(blc.mostrarCheckbox ? View.VISIBLE : View.GONE);

        // A recycled row may still hold a half-dragged slide, a held button, a pending
        // confirmation timeout or a false confirmacao from its previous block, so all are reset
        // first.
        slideButton.reset();
        ligarHoldButton.reset();
        desligarHoldButton.reset();
        ativarHoldButton.reset();
        ativarButton.removeCallbacks(this);
        confirmacao = true;

        // Every control is hidden while spinGirando is true, which pgmButtonClick sets, so a
        // rebind during a pending request shows only the spinner.
        slideButton.setVisibility(!blc.spinGirando && blc.controlePGM != null && (blc.controlePGM == PGMData.TipoControle.SLIDE || blc.controlePGM == PGMData.TipoControle.SLIDE_CLICK) ? View.VISIBLE : View.GONE);
        if (blc.controlePGM != null) {
            switch (blc.controlePGM) {
                case SLIDE:
                case SLIDE_CLICK:
                    slideButton.setRailRightText(blc.nomeLigarPGM);
                    slideButton.setRailLeftText(blc.nomeDesligarPGM);
                    break;

                case BUTTON:
                    // A null off label (PULSO, or after limpar) means a single-action control, so
                    // only ativarButton gets the text.
                    if (blc.nomeDesligarPGM != null) {
                        ligarButton.setText(blc.nomeLigarPGM);
                        desligarButton.setText(blc.nomeDesligarPGM);
                    } else
                        ativarButton.setText(blc.nomeLigarPGM);
                    break;

                case HOLD:
                    if (blc.nomeDesligarPGM != null) {
                        ligarHoldButton.setText(blc.nomeLigarPGM);
                        desligarHoldButton.setText(blc.nomeDesligarPGM);
                        // A background id of 0 clears the drawable with null.
                        ligarHoldButton.setRailBackground(blc.holdRailBackground != 0 ? ContextCompat.getDrawable(ligarHoldButton.getContext(), blc.holdRailBackground) : null);
                        ligarHoldButton.setButtonBackground(blc.holdButtonBackground != 0 ? ContextCompat.getDrawable(ligarHoldButton.getContext(), blc.holdButtonBackground) : null);
                        desligarHoldButton.setRailBackground(blc.holdRailBackground != 0 ? ContextCompat.getDrawable(desligarHoldButton.getContext(), blc.holdRailBackground) : null);
                        desligarHoldButton.setButtonBackground(blc.holdButtonBackground != 0 ? ContextCompat.getDrawable(desligarHoldButton.getContext(), blc.holdButtonBackground) : null);
                    } else {
                        ativarHoldButton.setText(blc.nomeLigarPGM);
                        ativarHoldButton.setRailBackground(blc.holdRailBackground != 0 ? ContextCompat.getDrawable(ativarHoldButton.getContext(), blc.holdRailBackground) : null);
                        ativarHoldButton.setButtonBackground(blc.holdButtonBackground != 0 ? ContextCompat.getDrawable(ativarHoldButton.getContext(), blc.holdButtonBackground) : null);
                    }
                    break;
            }
        }
        // These rules mirror the switch above: BUTTON with an off label shows ligar and desligar,
        // BUTTON without one shows only ativar; HOLD does the same with the hold buttons.
        ligarButton.setVisibility(!blc.spinGirando && blc.controlePGM == PGMData.TipoControle.BUTTON && blc.nomeDesligarPGM != null ? View.VISIBLE : View.GONE);
        desligarButton.setVisibility(!blc.spinGirando && blc.controlePGM == PGMData.TipoControle.BUTTON && blc.nomeDesligarPGM != null ? View.VISIBLE : View.GONE);

        ligarHoldButton.setVisibility(!blc.spinGirando && blc.controlePGM == PGMData.TipoControle.HOLD && blc.nomeDesligarPGM != null ? View.VISIBLE : View.GONE);
        desligarHoldButton.setVisibility(!blc.spinGirando && blc.controlePGM == PGMData.TipoControle.HOLD && blc.nomeDesligarPGM != null ? View.VISIBLE : View.GONE);

        ativarButton.setVisibility(!blc.spinGirando && blc.controlePGM == PGMData.TipoControle.BUTTON && blc.nomeDesligarPGM == null ? View.VISIBLE : View.GONE);
        ativarHoldButton.setVisibility(!blc.spinGirando && blc.controlePGM == PGMData.TipoControle.HOLD && blc.nomeDesligarPGM == null ? View.VISIBLE : View.GONE);
    }

    /**
     * Only a real change updates the block and calls its onClick with the row view; equal values,
     * as during binding, are ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!(bloco instanceof ControlePGMBloco))
            return;
        ControlePGMBloco blc = (ControlePGMBloco)bloco;
        if (blc.checked != isChecked) {
            blc.checked = isChecked;
            blc.onClick(rootView);
        }
    }

    /**
     * When the slide is visible it gets the event first; the base holder sees it only if the slide
     * does not consume it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return slideButton.getVisibility() == View.VISIBLE && slideButton.onBlocoTouch(event) || super.onTouch(v, event);
    }

    /**
     * In SLIDE mode the direction is sent at once. In SLIDE_CLICK the slide is swapped for
     * ativarButton showing the chosen label, the direction is stored in confirmacao and run is
     * scheduled in 3000 ms; the request goes out only if that button is pressed in time.
     */
    @Override
    public void onSlideButtonClick(boolean select) {
        if (!(bloco instanceof ControlePGMBloco))
            return;
        ControlePGMBloco blc = (ControlePGMBloco)bloco;
        if (blc.controlePGM != PGMData.TipoControle.SLIDE_CLICK)
            pgmButtonClick(select);
        else {
            slideButton.setVisibility(View.GONE);
            confirmacao = select;
            ativarButton.setText(select ? blc.nomeLigarPGM : blc.nomeDesligarPGM);
            ativarButton.setVisibility(View.VISIBLE);
            ativarButton.postDelayed(this, 3000);
        }
    }

    /**
     * Reverts an unpressed SLIDE_CLICK confirmation. After a press, pgmButtonClick has made
     * ativarButton INVISIBLE, so the check fails and the slide stays hidden under the spinner.
     */
    @Override
    public void run() {
        if (ativarButton.getVisibility() == View.VISIBLE) {
            ativarButton.setVisibility(View.GONE);
            slideButton.setVisibility(View.VISIBLE);
            slideButton.reset();
        }
    }

    /**
     * ativarButton sends confirmacao, which is true except after a SLIDE_CLICK slide to the off
     * side; other ids go to the base holder.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ligarButton:
                pgmButtonClick(true);
                break;

            case R.id.desligarButton:
                pgmButtonClick(false);
                break;

            case R.id.ativarButton:
                pgmButtonClick(confirmacao);
                break;

            default:
                super.onClick(view);
                break;
        }
    }

    /**
     * Stores on the block whether a hold button is held, which makes canMove return false until
     * release.
     */
    @Override
    public void onHold(boolean longClick) {
        if (!(bloco instanceof ControlePGMBloco))
            return;
        ControlePGMBloco blc = (ControlePGMBloco)bloco;
        blc.longClicking = longClick;
    }

    /**
     * ativarHoldButton is a single-action control and always means on; other ids are ignored.
     */
    @Override
    public void onHoldButtonClick(HoldButton holdButton) {
        switch (holdButton.getId()) {
            case R.id.ligarHoldButton:
            case R.id.ativarHoldButton:
                pgmButtonClick(true);
                break;

            case R.id.desligarHoldButton:
                pgmButtonClick(false);
                break;
        }
    }

    /**
     * Marks the block as spinning so later binds keep its controls hidden, even if the holder is
     * rebound before a reply.
     */
    private void pgmButtonClick(boolean isLigar) {
        if (bloco instanceof SpinIconeBloco)
            ((SpinIconeBloco)bloco).spinGirando = true;
        spinIndicator.setVisibility(View.VISIBLE);
        // INVISIBLE keeps each control's space so the row does not reflow; controls already GONE
        // stay GONE.
        if (slideButton.getVisibility() == View.VISIBLE)
            slideButton.setVisibility(View.INVISIBLE);
        if (ligarButton.getVisibility() == View.VISIBLE)
            ligarButton.setVisibility(View.INVISIBLE);
        if (desligarButton.getVisibility() == View.VISIBLE)
            desligarButton.setVisibility(View.INVISIBLE);
        if (ligarHoldButton.getVisibility() == View.VISIBLE)
            ligarHoldButton.setVisibility(View.INVISIBLE);
        if (desligarHoldButton.getVisibility() == View.VISIBLE)
            desligarHoldButton.setVisibility(View.INVISIBLE);
        if (ativarButton.getVisibility() == View.VISIBLE)
            ativarButton.setVisibility(View.INVISIBLE);
        if (ativarHoldButton.getVisibility() == View.VISIBLE)
            ativarHoldButton.setVisibility(View.INVISIBLE);
        // The request reaches the block only if it implements PGMButtonCallback; otherwise only
        // the spinner shows.
        if (bloco instanceof ControlePGMBloco.PGMButtonCallback)
            ((ControlePGMBloco.PGMButtonCallback) bloco).onPGMButtonClick(isLigar);
    }
}
