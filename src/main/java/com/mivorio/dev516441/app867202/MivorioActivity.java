/*
 * Base for the app's screens. onCreate lays out the subclass's view, wires the toolbar from that
 * layout, enables Up for detail screens or when a parent screen exists, and schedules
 * onDelayedAdLoad one second later. onPostCreate resolves the theme's colorPrimary, tints the
 * status bar when asked, and passes the colour with a readable text colour to
 * onToolbarSwatchReady. Up either finishes a detail screen or returns to the first parent class
 * that is declared as an activity of this app.
 */
package com.mivorio.dev516441.app867202;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The stations' base: lays out the screen through setContentView(), puts up its toolbar with Up
 * to the first of its parents that the app has, hands the toolbar's colours to the screen, and
 * gives it a moment before its ads load.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	private static final long AD_LOAD_DELAY_MILLIS = 1000;

	/**
	 * Tells whether a screen's parent can be reached, remembering the answer per site.
	 */
	public static class ReachabilityChecker {
		private final Map<String, Boolean> reachable = new HashMap<String, Boolean>();

		public boolean isReachable(MivorioActivity activity, String site) {
			// Answers are cached per site and screen class, so the package manager lookups in
			// findParentClass run once per pair; a false answer is cached too.
			String key = site + "/" + activity.getClass().getName();
			Boolean answer = reachable.get(key);
			if (answer == null) {
				answer = activity.findParentClass() != null;
				reachable.put(key, answer);
			}
			return answer;
		}
	}

	private final Handler handler = new Handler();
	private final Runnable adLoader = new Runnable() {
		@Override public void run() {
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	/** A detail screen's Up goes back where it came from rather than to its parent. */
	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	/** Whether the status bar takes the toolbar's colour. */
	protected abstract boolean getHandleCustomWindowColor();

	/** The class names of the screens that Up may lead to, the first the app has winning. */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isParentReachable();

	/** The toolbar's colour, or -1 for none, and a colour that reads on it. */
	protected abstract void onToolbarSwatchReady(int color, int invertedColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before findViewById looks up R.id.toolbar.
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
		// onDestroy removes this callback, so it does not fire after the screen is destroyed.
		handler.postDelayed(adLoader, AD_LOAD_DELAY_MILLIS);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TypedValue value = new TypedValue();
		// -1 marks a theme without colorPrimary; the status bar then keeps its own colour.
		int color = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
		if (color != -1 && getHandleCustomWindowColor()) getWindow().setStatusBarColor(color);
		// Weighted brightness on a 0 to 255 scale: for 0xFF3F51B5, that is (63, 81, 181), it is
		// (18837 + 47547 + 20634) / 1000 = 87, below 128, so the text colour is white.
		int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
		onToolbarSwatchReady(color, color == -1 || luminance < 128 ? Color.WHITE : Color.BLACK);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(adLoader);
		super.onDestroy();
	}

	/** Screens show their ads here, once the screen has settled after creation. */
	public void onDelayedAdLoad() {
	}

	public void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * With showInfo, the menu also names the app.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showInfo) {
		// The app's name becomes a disabled entry in the secondary category, so it shows as text
		// that cannot be chosen.
		if (showInfo) menu.add(Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY, R.string.app_name).setEnabled(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// A detail screen just finishes and returns to whatever started it. Otherwise the
			// parent is started with CLEAR_TOP, which clears the activities above an existing
			// instance of it, and this screen finishes in both cases.
			Class<?> parent = isDetailActivity() ? null : findParentClass();
			if (parent != null) {
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first of the parent class names that is a screen of this app, or null.
	 */
	Class<?> findParentClass() {
		for (String name : getParentClassNamesArray()) {
			try {
				Class<?> parent = Class.forName(name);
				// getActivityInfo throws NameNotFoundException for a class not declared as an
				// activity of this app, so a class that merely exists is skipped; with names {A,
				// B} where only B is declared, B is returned.
				getPackageManager().getActivityInfo(new android.content.ComponentName(this, parent), 0);
				return parent;
			} catch (ClassNotFoundException | android.content.pm.PackageManager.NameNotFoundException e) {
				// Not in this app; try the next.
			}
		}
		return null;
	}
}
