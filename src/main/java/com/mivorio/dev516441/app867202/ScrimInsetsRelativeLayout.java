/*
 * A RelativeLayout that draws a scrim drawable along the edges covered by the system window
 * insets, on top of its children. fitSystemWindows copies the insets, switches drawing on when a
 * drawable is present and posts an invalidate. draw then fills the top, bottom, left and right
 * bands from those insets. The drawable is read from styled attributes at construction, and it is
 * registered as a callback only while the view is attached.
 */
package com.mivorio.dev516441.app867202;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

	static public interface RelativeInsetsCallback {
	}
	
    /**
     * Index 0 of the styled attribute array; when this is null, draw adds nothing over the
     * children.
     */
    private Drawable scrimDrawable;

    private RelativeInsetsCallback insetsCallback;

    /**
     * Null until the system delivers insets through fitSystemWindows.
     */
    private Rect insets;

    /**
     * Reused on every draw so no Rect is allocated during drawing.
     */
    private Rect scrimBounds = new Rect();

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attr) {
        super(context, attr);
        initAttributes(context, attr, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        initAttributes(context, attr, defStyleAttr);
    }

    /**
     * Uses the ScrimInsetsFrameLayout styleable and recycles the TypedArray once the drawable has
     * been read; drawing stays off until insets are applied.
     */
    private void initAttributes(Context context, AttributeSet attr, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attr, AppResources.Attrs.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) return;
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first, and the scrim is then painted over them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offset pins the bands to the visible edges while the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps a copy of the insets rather than the caller's Rect.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Consumes the insets, so they are not applied to this layout's children.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching sets the view as the drawable's callback so the drawable can trigger redraws,
        // and detaching clears it.
        if (scrimDrawable != null) scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(RelativeInsetsCallback callback) {
        insetsCallback = callback;
    }
}
