/*
 * Turns a RelativeLayout into a press-and-hold button. On touch down, an ImageView grows from zero
 * width to the layout's full width over 2 seconds. If the finger is still down when that grow
 * animation ends, lifting it fires the click callback; otherwise the image shrinks back over 200
 * ms. onTouch, onAnimationUpdate and onAnimationEnd share the single animator field and the
 * isHolding and clicado flags. Only the two-argument constructor reads the XML attributes and
 * builds the child views, which is why the setters check for null children.
 */
package torlelor.viawebmobile.gui.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import torlelor.viawebmobile.R;

public class HoldButton
        extends RelativeLayout
        implements View.OnTouchListener,
        Animator.AnimatorListener,
        ValueAnimator.AnimatorUpdateListener {

    /**
     * Held weakly, so this button does not keep the listener alive; once it is collected, onHold
     * and click events are silently skipped.
     */
    private WeakReference<HoldButtonCallback> callback;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; onAnimationEnd samples it to decide
     * whether the hold completed.
     */
    private boolean isHolding = false;
    /**
     * Set only when the grow animation ends while the finger is still down; ACTION_UP then reports
     * a click instead of shrinking the image.
     */
    private boolean clicado = false;
    /**
     * Non-null while a grow or shrink runs; ACTION_DOWN ignores presses while it is set, and
     * onAnimationEnd and reset() clear it.
     */
    private ValueAnimator animator;
    private DecelerateInterpolator decelerateInterpolator;
    private ImageView imageView;
    private Drawable buttonImage;
    private TextView labelView;
    private String text;
    private Drawable defaultButtonBackground;
    private Drawable buttonBackground;
    private Drawable defaultRailBackground;
    private Drawable railBackground;

    public HoldButton(Context context) {
        super(context);
    }

    /**
     * Only this constructor creates imageView and labelView; the other two leave them null, so the
     * image and label setters do nothing to the children.
     */
    public HoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Obter os params
        Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(
                attrs,
                R.styleable.HoldButtonTheme,
                0, 0
        );

        int textColor;
        int textSize;

        try {
            // Indices 0 to 4 are positions inside R.styleable.HoldButtonTheme and must follow that
            // declaration order.
            buttonImage = a.getDrawable(0);
            defaultRailBackground = a.getDrawable(1);

            if (defaultRailBackground == null) {
                defaultRailBackground = context.getResources().getDrawable(R.drawable.rounded_slidebutton);
            }

            text = a.getString(2);
            textColor = a.getColor(3, context.getResources().getColor(R.color.textColor));
            // The default of 16sp is converted to pixels with the scaled density, e.g. 16 × 2.0 =
            // 32 px.
            textSize = a.getDimensionPixelSize(4, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics()));

        } finally {
            a.recycle();
        }

        if (defaultRailBackground != null) {
            // During construction railBackground is still null, so this always applies the default
            // rail.
            super.setBackground(railBackground != null ? railBackground : defaultRailBackground);
        }

        imageView = new ImageView(context);
        imageView.setImageDrawable(buttonImage);
        defaultButtonBackground = context.getResources().getDrawable(R.drawable.rounded_button);
        imageView.setBackground(buttonBackground != null ? buttonBackground : defaultButtonBackground);

        super.addView(imageView);

        LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();
        // -1 is RelativeLayout.TRUE, which turns the rule on; 0 in setText removes it.
        layoutParams.addRule(CENTER_IN_PARENT, -1);
        // Zero width hides the fill until the hold animation widens it.
        layoutParams.width = 0;
        layoutParams.height = LayoutParams.MATCH_PARENT;
        imageView.setLayoutParams(layoutParams);

        labelView = new TextView(context);
        if (text != null) {
            labelView.setText(text);
        }
        labelView.setTextColor(textColor);
        // textSize is already in pixels, so PX avoids scaling it a second time.
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        super.addView(labelView);

        layoutParams = (LayoutParams) labelView.getLayoutParams();
        layoutParams.addRule(CENTER_IN_PARENT, -1);
        labelView.setLayoutParams(layoutParams);

        // The view listens to its own touches, so onTouch receives every press on the rail.
        super.setOnTouchListener(this);
    }

    public HoldButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setButtonImage(Drawable drawable) {
        buttonImage = drawable;
        if (imageView != null) {
            imageView.setImageDrawable(drawable);
        }
    }

    public void setCallback(HoldButtonCallback callback) {
        this.callback = new WeakReference<>(callback);
    }

    public void setRailBackground(Drawable drawable) {
        railBackground = drawable;

        super.setBackground(drawable != null ? drawable : defaultRailBackground);
    }

    public void setButtonBackground(Drawable drawable) {
        buttonBackground = drawable;
        if (imageView != null) {
            imageView.setBackground(drawable != null ? drawable : defaultButtonBackground);
        }
    }

    public void setText(String text) {
        this.text = text;

        if (labelView != null) {
            labelView.setText(text);
        }

        if (imageView != null) {
            LayoutParams params = (LayoutParams) imageView.getLayoutParams();

            // With a label the fill grows from the centre outward; without one it is anchored to
            // the left edge and grows rightward.
            params.addRule(CENTER_IN_PARENT, this.text != null ? -1 : 0);
            params.addRule(CENTER_VERTICAL);
            params.addRule(ALIGN_PARENT_LEFT, this.text != null ? 0 : -1);

            imageView.setLayoutParams(params);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press that arrives while any animation is still running starts nothing new.
                if (animator == null) {
                    isHolding = true;
                    clicado = false;

                    HoldButtonCallback callback = this.callback != null ? this.callback.get() : null;
                    if (callback != null) {
                        callback.onHold(true);
                    }

                    // Uses the layout's width at the moment of the press; an unlaid-out view gives
                    // 0 and the fill never shows.
                    animator = ValueAnimator.ofInt(0, super.getWidth());
                    animator.setDuration(2000).addUpdateListener(this);

                    if (decelerateInterpolator == null) {
                        decelerateInterpolator = new DecelerateInterpolator();
                    }
                    animator.setInterpolator(decelerateInterpolator);

                    animator.addListener(this);
                    animator.start();
                }
                break;

            // Falls through into ACTION_UP after clearing clicado, so a cancelled gesture never
            // clicks, even after a full hold.
            case MotionEvent.ACTION_CANCEL:
                clicado = false;
                // continua no tratamento do ACTION_UP

            case MotionEvent.ACTION_UP:
                isHolding = false;

                HoldButtonCallback callback = this.callback != null ? this.callback.get() : null;
                if (callback != null) {
                    callback.onHold(false);
                }

                // No shrink runs after a click, so the fill stays at full width until reset() or
                // the next press.
                if (clicado) {
                    if (callback != null) {
                        callback.onHoldButtonClick(this);
                    }
                } else {
                    if (animator != null) {
                        // Cancelling also runs onAnimationEnd, which sets clicado to the now-false
                        // isHolding and nulls animator before it is replaced.
                        animator.cancel();
                    }

                    // Shrinks from the current width, e.g. released at 120 px of 300 px, it goes
                    // 120 → 0 in 200 ms.
                    animator = ValueAnimator.ofInt(imageView.getWidth(), 0);
                    animator.setDuration(200).addUpdateListener(this);

                    if (decelerateInterpolator == null) {
                        decelerateInterpolator = new DecelerateInterpolator();
                    }
                    animator.setInterpolator(decelerateInterpolator);

                    animator.addListener(this);
                    animator.start();
                }
                break;
        }

        // Consuming every event ensures that the later ACTION_UP and ACTION_CANCEL reach this
        // listener.
        return true;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int value = (Integer) valueAnimator.getAnimatedValue();

        LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();

        // Calling setLayoutParams requests a layout pass, so it is skipped when the width has not
        // changed.
        if (layoutParams.width != value) {
            layoutParams.width = value;
            imageView.setLayoutParams(layoutParams);
        }
    }

    public void reset() {
        if (imageView != null) {
            LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();

            layoutParams.width = 0;
            imageView.setLayoutParams(layoutParams);
        }

        if (animator != null) {
            animator.cancel();
        }

        // Cleared explicitly so the next ACTION_DOWN can start a fresh fill.
        animator = null;
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Runs after grows, shrinks and cancels alike; it is true only when a grow finishes with
        // the finger still down.
        clicado = isHolding;
        this.animator = null;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    public interface HoldButtonCallback {
        /**
         * Called with true on press and with false on release or cancel.
         */
        void onHold(boolean holding);

        /**
         * Called on release only after a hold completed the full fill.
         */
        void onHoldButtonClick(HoldButton holdButton);
    }
}
