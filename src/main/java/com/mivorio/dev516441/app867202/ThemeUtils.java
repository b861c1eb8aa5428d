/*
 * Resolves theme attributes to resource ids and reads text colours from a themed context. A caller
 * can resolve an attribute to a theme, wrap a context in it with resolveTheme, and read colours
 * from the wrapper, with a fallback when the theme lacks them.
 */
package com.mivorio.dev516441.app867202;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the colours of the themes the app's theme points to, such as its toolbar theme.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource an attribute of the context's theme points to, or 0. */
	static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Gives 0 when the theme does not define the attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context under the given theme. */
	static Context resolveTheme(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour. */
	static int getPrimaryColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
	}

	/** The theme's secondary text colour, or the fallback. */
	static int getSecondaryColor(Context themed, int fallback) {
		return getColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor(Context themed, int attr, int fallback) {
		// The one-entry attribute array makes index 0 the requested colour; the TypedArray is
		// recycled in finally even when getColor throws.
		TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
