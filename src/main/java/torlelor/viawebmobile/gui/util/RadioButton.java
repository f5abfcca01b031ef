/*
 * A toolbar button that flips a checked state on each click and shows it through the background of
 * an enclosing ConstraintLayout: transparent when checked, the box's original colour when not.
 * Until setIdRes finds the box, setCheck only records the state.
 */
package torlelor.viawebmobile.gui.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.constraintlayout.widget.ConstraintLayout;

import torlelor.viawebmobile.gui.BaseActivity;

public abstract class RadioButton extends ToolbarButton {

    private ConstraintLayout buttonbox;
    private boolean isChecked;
    /**
     * The box's original colour, read once in setIdRes and restored whenever the button is
     * unchecked.
     */
    int colorDefault;

    protected RadioButton(BaseActivity activity) { super(activity); }

    public void setCheck(boolean checked) {
        isChecked = checked;

        if (buttonbox == null)
            return;

        if (isChecked)
         buttonbox.setBackgroundColor(Color.TRANSPARENT);
        else
         buttonbox.setBackgroundColor(colorDefault);

    }

    public boolean Checked() {
        return isChecked;
    }

    @Override
    protected void onClick() {
        setCheck(!isChecked);
    }

    protected void setIdRes(
            int botao,
            int backgroundId,
            int boxId,
            int buttonBox
    ) {
        super.setIdRes(botao,     backgroundId, boxId);

        BaseActivity activity = weakActivity.get();
        if (activity == null)
            return;

        // The colour is read before the box is cleared, and the box's background must be a
        // ColorDrawable for the cast to work. setCheck then re-applies the stored state.
        buttonbox = activity.findViewById(buttonBox);
        if (buttonbox != null) {
            ColorDrawable cd = (ColorDrawable) buttonbox.getBackground();
            colorDefault = cd.getColor();
            buttonbox.setBackgroundColor(Color.TRANSPARENT);
        }

        setCheck(isChecked);
    }

}
