package com.mivorio.dev516441.app867202;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service behind the stations' ad banners, which is not rebuilt here: it shows
 * no ads, and keeps the banner's place out of the screen.
 */
final class AdManager {

	private AdManager() {
	}

	static void showBanner(Activity activity, ViewGroup container) {
		if (container != null) container.setVisibility(View.GONE);
	}

	static void refresh() {
	}
}
