/*
 * Same scrim behaviour as ScrimInsetsFrameLayout but on a LinearLayout. The drawable comes from
 * the insetForeground attribute. fitSystemWindows records the insets and enables drawing, and draw
 * paints the four inset strips over the children after the normal draw.
 */
package com.fennetro.quran.FaresAbbad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private InsetsCallback insetsCallback;
    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * One Rect reused for all four strips, so draw allocates nothing.
     */
    private Rect tmpBounds = new Rect();

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs,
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
            // Drawing is off until fitSystemWindows supplies insets and finds a drawable.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The scrim is drawn after the children so it lies over them.
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Translating by the scroll offset pins the strips to the visible edges rather than
            // the scrolled content.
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
        // A copy of the argument is kept. Skipping super leaves padding unchanged, and returning
        // true consumes the insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets the drawable request redraws of this view while attached; it is
            // removed on detach.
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
