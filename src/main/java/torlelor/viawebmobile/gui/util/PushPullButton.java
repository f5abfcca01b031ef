/*
 * A toolbar button that flips a checked state on each click and shows it as the top compound
 * drawable of botao: iconePressed when checked, iconeReleased when not.
 */
package torlelor.viawebmobile.gui.util;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import torlelor.viawebmobile.gui.BaseActivity;

public abstract class PushPullButton extends ToolbarButton {

    private boolean isChecked;
    protected int iconePressed;
    protected int iconeReleased;

    protected PushPullButton(
            BaseActivity activity,
            boolean isChecked,
            int iconePressed,
            int iconeReleased
    ) {
        super(activity);

        this.isChecked = isChecked;
        this.iconePressed = iconePressed;
        this.iconeReleased = iconeReleased;
    }

    /**
     * The state is stored even when botao doesn't exist yet or the drawable can't be loaded; in
     * those cases the icon is left as it is.
     */
    public void setCheck(boolean checked) {
        isChecked = checked;

        if (botao == null)
            return;

        int newRes = isChecked ? iconePressed : iconeReleased;
        Drawable newIcon = ContextCompat.getDrawable(botao.getContext(), newRes);
        if (newIcon == null)
            return;
        // setCompoundDrawables needs explicit bounds, so the drawable's intrinsic size is used.
        newIcon.setBounds(0, 0, newIcon.getIntrinsicWidth(), newIcon.getIntrinsicHeight());
        botao.setCompoundDrawables(null, newIcon, null, null);
    }

    public boolean Checked() {
        return isChecked;
    }

    @Override
    protected void onClick() {
        setCheck(!isChecked);
    }
}
