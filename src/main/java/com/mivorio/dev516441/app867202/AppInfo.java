/*
 * Finds the app's label resource id and turns it into text.
 */
package com.mivorio.dev516441.app867202;

import android.content.Context;

/**
 * The app's own name, for what the stations share when they have nothing else.
 */
final class AppInfo {

	private AppInfo() {
	}

	/** The resource id of the app's name. */
	static int getAppId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getAppName(Context context, int appId) {
		// An id of 0, which labelRes holds when the label is not a resource, makes getString
		// throw.
		return context.getString(appId);
	}
}
