/*
 * Exposes the ScrimInsetsView styleable under a second name; the field holds the same array, not a
 * copy.
 */
package com.mivorio.dev516441.app867202;

/**
 * Resource tables that the views read under their own names.
 */
public final class AppResources {

	public static final class Attrs {
		/** The scrim drawable that the ScrimInsets layouts paint over the insets. */
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsView;
	}
}
