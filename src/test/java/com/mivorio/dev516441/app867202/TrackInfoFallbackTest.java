/*
 * Checks two track-info fallbacks for four stations. It points the first adapter item at an asset
 * name that is not there and picks that row's first context item, which must be track info,
 * expecting the dialog to still show the item's title. It then shows dialog id 3 directly, outside
 * the menu path, and expects the unable_to_get_track_info toast.
 */
package com.mivorio.dev516441.app867202;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/**
 * The stations whose track info runs through their helpers RadioN$17 and RadioN$18: an asset that
 * cannot be opened still shows its own title in the info dialog, and a lookup without an item
 * ends in a toast.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoFallbackTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations() {
		// Only these four stations are covered by this test.
		return Arrays.asList(new Object[][] { { "Radio246053" }, { "Radio246056" }, { "Radio246057" }, { "Radio246058" } });
	}

	private final Class<? extends Activity> stationClass;

	@SuppressWarnings("unchecked")
	public TrackInfoFallbackTest(String station) throws Exception {
		stationClass = (Class<? extends Activity>) Class.forName("com.mivorio.dev516441.app867202." + station);
	}

	@Test
	public void anUnreadableAssetShowsItsTitleAndNoItemShowsAToast() throws Exception {
		Host host = new Host();
		Activity station = host.open(stationClass);
		AudioItem asset = ((PlaylistAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter()).getItem(0);
		// The item is changed in place through the adapter, so the menu handler sees the new uri.
		asset.uri = "missing.ogg";
		ContextMenuBuilder menu = new ContextMenuBuilder(station);
		((PlaylistAdapter.ContextMenuListener) station).onCreateContextMenu(menu, 0);
		// Track info must be the first item of the row's menu; the title check below guards that.
		MenuItem info = menu.getItem(0);
		assertEquals(station.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
		assertTrue(station.onContextItemSelected(info));
		host.run();
		assertEquals(asset.title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());

		// Shown by id without a menu selection first, the dialog has no item to describe and must
		// answer with the toast instead.
		station.showDialog(3);
		host.run();
		assertEquals(station.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
