/*
 * Paints a drawable over the system-window inset strips, on top of the children. fitSystemWindows
 * stores the insets and enables drawing when a drawable was given. draw then paints the top,
 * bottom, left and right strips after the normal draw. The drawable comes from the insetForeground
 * attribute.
 */
package com.fennetro.quran.FaresAbbad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * Reused for every strip on every draw, so drawing allocates no Rect.
     */
    private Rect tmpBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray attr = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attr != null) {
            scrimDrawable = attr.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            attr.recycle();
            // Drawing stays off until insets arrive; fitSystemWindows turns it back on if there is
            // a drawable.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Runs after super.draw so the scrim covers the children.
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Undoes the scroll offset so the strips stay on the view's edges while its content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            tmpBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tmpBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            tmpBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tmpBounds);
            scrimDrawable.draw(canvas);
            // Left
            tmpBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tmpBounds);
            scrimDrawable.draw(canvas);
            // Right
            tmpBounds.set(width - insets.right, insets.top, width,
                    height - insets.bottom);
            scrimDrawable.setBounds(tmpBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps a copy, not the passed Rect. super is not called, so no padding is applied, and
        // returning true marks the insets as consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets an animated or stateful drawable invalidate this view; the callback is cleared
            // on detach so the drawable no longer refers to the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback listener) {
        insetsCallback = listener;
    }

    public interface InsetsCallback {
    }
}
