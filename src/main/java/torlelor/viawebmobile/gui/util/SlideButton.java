/*
 * Builds a slide-to-confirm control: the two-argument constructor reads six styled attributes by
 * index, adds two rail labels and a 48dp image handle, and registers itself as the handle's touch
 * listener. A press on the handle sets isDragging in onTouch; after that, onBlocoTouch records the
 * start, drags the handle within the rail and, on release, decides from the handle position
 * whether the slide counts and in which direction. The handle is then animated to an end or back
 * to its start, and onAnimationEnd reports the direction to the weakly held callback. isAnimating
 * blocks all touch handling during that animation.
 */
package torlelor.viawebmobile.gui.util;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import torlelor.viawebmobile.R;

public class SlideButton extends RelativeLayout implements View.OnTouchListener, Animator.AnimatorListener {
    
    public interface SlideButtonCallback {
        // verifique o status do botão (true ou false) e realize a ação desejada de acordo
        void onSlideButtonClick(boolean ligar);
    }
    
    private ImageView imageView;
    private TextView rightLabelView, leftLabelView;
    private Drawable buttonImage;
    private String railRightText;
    private String railLeftText;
    /**
     * Held weakly, so the callback is skipped once its target has been garbage collected and
     * nothing else holds it.
     */
    private WeakReference<SlideButtonCallback> callback;
    /**
     * Only xCursorInicial starts at -1000; it is set only on ACTION_DOWN, so reset uses this value
     * to tell whether a drag ever began.
     */
    private float xRawInicial, xCursorInicial = -1000;
    private boolean isDragging = false;
    private boolean isAnimating = false;
    /**
     * clicado and ligarDesligar carry the release result from ACTION_UP to onAnimationEnd.
     */
    private boolean clicado = false;
    private boolean ligarDesligar = true;
    /**
     * Computed on ACTION_DOWN and read on release, so they reflect the widths at the start of that
     * drag.
     */
    private int limiteSucessoRight, limiteSucessoLeft;
    
    public void setButtonImage(Drawable drawable) {
        this.buttonImage = drawable;
        if (imageView != null) imageView.setImageDrawable(buttonImage);
    }
    
    public void setRailRightText(String txt) {
        this.railRightText = txt;
        if (rightLabelView != null) rightLabelView.setText(railRightText);
    }
    
    public void setRailLeftText(String txt) {
        this.railLeftText = txt;
        if (leftLabelView != null) leftLabelView.setText(railLeftText);
        if (imageView != null) {
            RelativeLayout.LayoutParams imageViewParam = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // With left text the handle is centred between both labels; without it, the handle
            // sits at the left edge. Passing 0 as the subject clears the opposite rule.
            // railLeftText also changes the success thresholds at the next press.
            imageViewParam.addRule(RelativeLayout.CENTER_IN_PARENT, railLeftText != null ? TRUE : 0);
            imageViewParam.addRule(RelativeLayout.CENTER_VERTICAL);
            imageViewParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, railLeftText != null ? 0 : TRUE);
            imageView.setLayoutParams(imageViewParam);
        }
    }
    
    /**
     * Adds no child views, so imageView stays null, setters only store values and no drag can
     * start.
     */
    public SlideButton(Context context) {
        super(context);
    }
    
    public SlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // obtém os atributos personalizados do XML
        TypedArray ta =context.getTheme().obtainStyledAttributes(attrs, R.styleable.SlideButtonTheme,0,0);
        
        Drawable slide_background = null;
        String rightText = null;
        String leftText = null;
        int textColor = context.getResources().getColor(R.color.textColor);
        int textSize = 16;
        
        try {
            // obtém os atributos do SlideButtonTheme
            buttonImage = ta.getDrawable(0);
            slide_background = ta.getDrawable(1);
            if (slide_background == null) {
                slide_background = context.getResources().getDrawable(R.drawable.rounded_slidebutton);
            }
            rightText = this.railRightText = ta.getString(3);
            leftText = this.railLeftText = ta.getString(2);
            textColor = ta.getColor(4, context.getResources().getColor(R.color.textColor));
            // The default is 16sp converted to pixels, which matches the COMPLEX_UNIT_PX used when
            // the labels are sized.
            textSize = ta.getDimensionPixelSize(5, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics()));
        } finally {
            ta.recycle();
        }
        
        if (slide_background != null) super.setBackground(slide_background);
        
        // etiqueta rightText
        rightLabelView = new TextView(context);
        if (rightText != null) rightLabelView.setText(rightText);
        rightLabelView.setTextColor(textColor);
        rightLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        super.addView(rightLabelView);
        RelativeLayout.LayoutParams labelLParam = (LayoutParams) rightLabelView.getLayoutParams();
        labelLParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        labelLParam.addRule(RelativeLayout.CENTER_VERTICAL);
        labelLParam.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        rightLabelView.setLayoutParams(labelLParam);
        
        // etiqueta leftText
        leftLabelView = new TextView(context);
        if (leftText != null) leftLabelView.setText(leftText);
        leftLabelView.setTextColor(textColor);
        leftLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        super.addView(leftLabelView);
        labelLParam = (LayoutParams) leftLabelView.getLayoutParams();
        labelLParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        labelLParam.addRule(RelativeLayout.CENTER_VERTICAL);
        labelLParam.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        leftLabelView.setLayoutParams(labelLParam);
        
        // botão (imagem)
        imageView = new ImageView(context);
        imageView.setImageDrawable(buttonImage);
        imageView.setBackground(context.getResources().getDrawable(R.drawable.rounded_button));
        // Added last so the handle is drawn above both labels.
        super.addView(imageView);
        RelativeLayout.LayoutParams imageViewParam = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        imageViewParam.addRule(RelativeLayout.CENTER_IN_PARENT, leftText != null ? TRUE : 0);
        imageViewParam.addRule(RelativeLayout.CENTER_VERTICAL);
        imageViewParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, leftText != null ? 0 : TRUE);
        imageViewParam.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
        imageViewParam.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        imageView.setLayoutParams(imageViewParam);
        imageView.setOnTouchListener(this);  // intercepta eventos de toque
    }
    
    public SlideButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setCallback(SlideButtonCallback callback) {
        this.callback = new WeakReference<>(callback);
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the press unconsumed. onBlocoTouch needs this same ACTION_DOWN,
        // after isDragging is set, to record where the drag started.
        if (isAnimating) return false;
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                isDragging = true;
                break;
            }
        }
        
        return false;
    }
    
    public boolean onBlocoTouch(MotionEvent event) {
        // Acts only after onTouch has seen a press on the handle and while no animation is
        // running.
        if (isAnimating || !isDragging) return false;
        
        // obtém o tamanho do painel e da imagem (referência para potenciais limites da animação)
        int parentWidth = super.getWidth(),
                imageWidth = imageView.getWidth();
        
        final int limiteSemSucessoRight = (parentWidth - imageWidth),
                limiteSbtnLeft = 0;
        float XFinal;
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                xRawInicial = event.getRawX();
                xCursorInicial = imageView.getX();
                
                // limite para sucesso: clique acionado com sucesso (ativando o slide lado a lado)
                // 1/10 do percurso sem railLeftText, 1/20 com railLeftText
                limiteSucessoRight = limiteSemSucessoRight - (limiteSemSucessoRight / (railLeftText == null ? 10 : 20));
                // Example with a parent 500 wide and a handle 50 wide, so the rail end is 450.
                // Without left text, the right threshold is 450-45=405 and the left one is
                // 450/-1=-450, which the clamped handle never reaches, so only a right slide
                // counts. With left text, the right threshold is 450-22=428 and the left one is
                // 22.
                limiteSucessoLeft = limiteSbtnLeft + (limiteSemSucessoRight / (railLeftText == null ? -1 : 20));
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float xDelta = event.getRawX() - xRawInicial;
                
                // impede movimento para fora dos limites do painel
                if ((xDelta + xCursorInicial) < limiteSbtnLeft) {
                    imageView.setX(limiteSbtnLeft);
                } else if (xDelta > (limiteSemSucessoRight - xCursorInicial)) {
                    imageView.setX(limiteSemSucessoRight);
                } else imageView.setX(xCursorInicial + xDelta);
                break;
            }
            case MotionEvent.ACTION_CANCEL:    // cancelar funciona da mesma forma que soltar
            case MotionEvent.ACTION_UP: {
                isDragging = false;
                isAnimating = true;
                
                // verifica se o slideButton cruzou algum limite de sucesso para determinar se foi um clique ou não
                // clique = cruzou limiteSucesso (qualquer um), ligar = cruzou o limiteSucessoRight
                clicado = (imageView.getX() >= limiteSucessoRight) || (imageView.getX() <= limiteSucessoLeft);
                ligarDesligar = imageView.getX() >= limiteSucessoRight;
                
                // move o slideButton para seu ponto de destino (ou de volta ao início: destino = xCursorInicial, se não houve sucesso)
                XFinal = !clicado ? xCursorInicial : (ligarDesligar ? parentWidth - imageWidth : 0);
                imageView.animate().setDuration(200).x(XFinal).setListener(this).start();
                break;
            }
            // Other actions, such as extra pointers, are consumed without moving the handle.
            default: return true;
        }
        
        return true;
    }
    
    @Override
    public void onAnimationEnd(Animator animation) {
        // An unsuccessful slide only returns the handle and fires no callback.
        if (clicado) {
            SlideButtonCallback cb = callback != null ? callback.get() : null;
            if (cb != null) cb.onSlideButtonClick(ligarDesligar);
        }
        // Cleared after the callback, so touches stay blocked until the callback has returned.
        isAnimating = false;
    }
    
    public void reset() {
        // setX works through translationX, so zero translation puts the handle back at its layout
        // position. isAnimating is cleared even if an animation is still running.
        if (imageView != null && xCursorInicial != -1000)
            imageView.setTranslationX(0);
        isAnimating = false;
    }
    
    @Override
    public void onAnimationStart(Animator animator) { }
    
    @Override
    public void onAnimationCancel(Animator animator) { }
    
    @Override
    public void onAnimationRepeat(Animator animator) { }
    
}
