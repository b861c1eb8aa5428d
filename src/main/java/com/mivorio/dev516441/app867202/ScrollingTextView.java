/*
 * A TextView that always reports itself focused, so focus-dependent behaviour such as marquee
 * scrolling keeps running; only focus-gaining and window-focus-gaining events reach TextView, and
 * the losing events are dropped.
 */
package com.mivorio.dev516441.app867202;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

public class ScrollingTextView extends android.widget.TextView {

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context) {
		super(context);
	}
	
	@Override
	public boolean isFocused() {
		return true;
	}

	/**
	 * A focus loss never reaches TextView, so it never reacts as if focus had left.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}
}
