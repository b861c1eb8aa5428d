/*
 * Runs each station's user-facing jobs as a parameterized test, once for every name from
 * Stations.parameters, loading the station's activity class by that name. Each test gets a fresh
 * Host and a started station server, with external storage reported as mounted, and the server is
 * stopped afterwards. Tests open the station through Host and act through clicks, options items
 * and context menu selections. They then call host.run, host.play or host.runUntil so queued work
 * and playback catch up before the asserts.
 */
package com.mivorio.dev516441.app867202;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collection;

/**
 * The jobs of each station, one test a job, through the station's own code as the app joins it;
 * Host does the system's part.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationJobsTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations() {
		return Stations.parameters();
	}

	/**
	 * Every station's first four tracks must be, in this order, an asset, a second asset, a track
	 * served over HTTP and a live stream; the tests address rows by these positions.
	 */
	private static final int ASSET = 0, SECOND_ASSET = 1, HTTP_TRACK = 2, LIVE = 3;

	private final String name;
	private final Class<? extends Activity> stationClass;
	private Host host;
	private StationServer server;

	@SuppressWarnings("unchecked")
	public StationJobsTest(String station) throws Exception {
		name = station;
		// The parameter is a simple class name in the app package. A name without a class throws
		// here and fails every test for that station.
		stationClass = (Class<? extends Activity>) Class.forName("com.mivorio.dev516441.app867202." + station);
	}

	@Before
	public void start() throws Exception {
		host = new Host();
		server = Stations.startServer(host.app);
		// External storage is reported as mounted so the jobs that check it, such as setting a
		// notification sound, find it available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop() {
		server.stop();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * The station's context menu for a row, as a long press makes it.
	 */
	private ContextMenuBuilder contextMenu(Activity station, int position) {
		// The menu is filled by the station's own onCreateContextMenu for the row, so the station
		// must implement PlaylistAdapter.ContextMenuListener or the cast throws.
		ContextMenuBuilder menu = new ContextMenuBuilder(station);
		((PlaylistAdapter.ContextMenuListener) station).onCreateContextMenu(menu, position);
		return menu;
	}

	/**
	 * Builds a fresh menu on each call, so the items reflect the row's current state. It matches
	 * on the localized title and returns null when that row does not offer the item, which the
	 * download test uses to prove an item is absent.
	 */
	private MenuItem contextItem(Activity station, int position, int titleRes) {
		ContextMenuBuilder menu = contextMenu(station, position);
		String title = station.getString(titleRes);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) return menu.getItem(i);
		}
		return null;
	}

	/**
	 * Fails with the item's title as the message when the row lacks it, then runs the station's
	 * handler and drains Host so any work it queued finishes.
	 */
	private void select(Activity station, int position, int titleRes) throws Exception {
		MenuItem item = contextItem(station, position, titleRes);
		assertNotNull(station.getString(titleRes), item);
		assertTrue(station.onContextItemSelected(item));
		host.run();
	}

	@Test
	public void theStartOpensTheStationAndUpReturns() throws Exception {
		Activity start = Robolectric.buildActivity(StationsActivity.class).setup().get();
		// The start screen's list is the first child of the content view.
		ListView stations = (ListView) ((android.view.ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
		// The expected row text is the station's name_activity_title string, found by name; the
		// loop below walks rows until an item equals it.
		String title = host.app.getString(host.app.getResources().getIdentifier(name + "_activity_title", "string", host.app.getPackageName()));
		int index = 0;
		while (!title.equals(stations.getItemAtPosition(index))) index++;
		shadowOf(stations).performItemClick(index);
		Intent opened = shadowOf(start).getNextStartedActivity();
		assertEquals(stationClass.getName(), opened.getComponent().getClassName());

		ActivityController<? extends Activity> controller = Robolectric.buildActivity(stationClass, opened).setup();
		Activity station = controller.get();
		host.run();
		assertEquals(title, station.getTitle().toString());
		// Up in the action bar arrives as android.R.id.home; the station must handle it by
		// starting the start screen and finishing itself.
		assertTrue(station.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(StationsActivity.class.getName(), shadowOf(station).getNextStartedActivity().getComponent().getClassName());
		assertTrue(station.isFinishing());
		// Its list lets go of its rows once the screen is gone (DetachingRecyclerView).
		RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
		// Runs the rest of the lifecycle so the list is detached; its adapter must be null
		// afterwards.
		controller.pause().stop().destroy();
		assertNull(list.getAdapter());
	}

	@Test
	public void listsItsTracksFromResourcesThenFromItsSavedPlaylist() throws Exception {
		Activity station = host.open(stationClass);
		RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
		// Track titles come from the name_track_titles array, found by name, and their count must
		// match the adapter's.
		String[] titles = station.getResources().getStringArray(station.getResources()
				.getIdentifier(name + "_track_titles", "array", station.getPackageName()));
		assertEquals(titles.length, list.getAdapter().getItemCount());
		// Layout gives the recycler child views; without it getChildAt(0) has no row to read.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(titles[0], ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
		// The first open must write name_playlist.json into app storage.
		File saved = station.getFileStreamPath(name + "_playlist.json");
		assertTrue(saved.exists());

		long modified = saved.lastModified();
		// The second open must list the same number of tracks, and the saved file's modification
		// time may differ by no more than 60000 ms.
		Activity again = host.open(stationClass);
		assertEquals(titles.length, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
		// The track title marquee keeps running without focus (ScrollingTextView).
		assertTrue(again.findViewById(R.id.track_title).isFocused());
		assertEquals(modified, saved.lastModified(), 60000);
	}

	@Test
	public void playsPausesStopsAndMovesThroughTheTracks() throws Exception {
		Activity station = host.open(stationClass);
		String[] titles = station.getResources().getStringArray(station.getResources()
				.getIdentifier(name + "_track_titles", "array", station.getPackageName()));
		click(station, R.id.play);
		host.play(500);
		assertTrue(host.audioService.isPlaying());
		assertEquals(titles[ASSET], text(station, R.id.track_title));
		assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
		// Playing must put the audio service in the foreground with a notification.
		assertNotNull(shadowOf(host.audioService).getLastForegroundNotification());

		click(station, R.id.pause);
		host.run();
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());

		click(station, R.id.next);
		host.play(500);
		assertEquals(titles[SECOND_ASSET], text(station, R.id.track_title));
		click(station, R.id.prev);
		host.play(500);
		assertEquals(titles[ASSET], text(station, R.id.track_title));

		RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Child 1 is the second asset's row, and clicking it plays that track directly.
		list.getChildAt(SECOND_ASSET).performClick();
		host.play(500);
		assertEquals(titles[SECOND_ASSET], text(station, R.id.track_title));
		// After 1500 more ms, the elapsed time must start with 0:01 (only its first four
		// characters are compared) and the seek bar must have moved.
		host.play(1500);
		assertEquals("0:01", text(station, R.id.time_current).substring(0, 4));
		assertTrue(((SeekBar) station.findViewById(R.id.seekbar)).getProgress() > 0);
		// Opening the station again while it plays goes on with the same track.
		Activity again = host.open(stationClass);
		assertEquals(titles[SECOND_ASSET], text(again, R.id.track_title));

		click(station, R.id.stop);
		host.run();
		assertTrue(host.audioService.isStopped());
		// A stopped service leaves the track title empty.
		assertEquals("", text(station, R.id.track_title));
	}

	@Test
	public void blinksTheElapsedTimeOnlyWhilePaused() throws Exception {
		Activity station = host.open(stationClass);
		View time = station.findViewById(R.id.time_current);
		click(station, R.id.play);
		host.play(500);
		// While playing, the time view is never seen invisible over two seconds; once paused, it
		// must be seen invisible at least once.
		assertFalse(visibilities(time).contains(View.INVISIBLE));
		click(station, R.id.pause);
		host.run();
		assertTrue(visibilities(time).contains(View.INVISIBLE));
	}

	/**
	 * Samples the visibility eight times, 250 ms apart through Host, and collects the distinct
	 * values. Two seconds gives a blink several chances to show.
	 */
	private java.util.Set<Integer> visibilities(View view) throws Exception {
		java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
		for (int i = 0; i < 8; i++) {
			host.play(250);
			seen.add(view.getVisibility());
		}
		return seen;
	}

	@Test
	public void switchesShuffleAndRepeat() throws Exception {
		Activity station = host.open(stationClass);
		// Each indicator click steps a mode and reports it in a toast: shuffle goes on then off,
		// and repeat goes to one track, then all tracks, then off.
		click(station, R.id.indicator_shuffle);
		assertEquals(station.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(station, R.id.indicator_shuffle);
		assertEquals(station.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		click(station, R.id.indicator_repeat);
		assertEquals(station.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(station, R.id.indicator_repeat);
		assertEquals(station.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(station, R.id.indicator_repeat);
		assertEquals(station.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

		// The options items set the modes directly, and the audio service's playlist must carry
		// both once playing starts.
		shadowOf(station).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(station).clickMenuItem(R.id.repeat_mode_all);
		click(station, R.id.play);
		host.play(500);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
		// Go to current track must answer with the no_current_track toast in this state.
		shadowOf(station).clickMenuItem(R.id.goto_current_track);
		assertEquals(station.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Reads a text view from the latest dialog, treating a view that is not visible as empty text,
	 * so callers can compare against an empty string.
	 */
	private String infoDialogText(int id) {
		android.app.Dialog latest = ShadowDialog.getLatestDialog();
		View view = latest.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
	}

	@Test
	public void showsTrackInfoForAnAssetARemoteTrackAndAStream() throws Exception {
		Activity station = host.open(stationClass);
		String[] titles = station.getResources().getStringArray(station.getResources()
				.getIdentifier(name + "_track_titles", "array", station.getPackageName()));
		// Each of the three kinds opens the info dialog. runUntil waits for the dialog's title
		// view, since the dialog shows only after the queued work behind the selection runs.
		for (int position : new int[] { ASSET, HTTP_TRACK, LIVE }) {
			select(station, position, R.string.audio_context_menu_track_info);
			host.runUntil(() -> ShadowDialog.getLatestDialog() != null
					&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
			assertTrue(infoDialogText(R.id.title_text).startsWith(titles[position]));
			if (position == LIVE) {
				// Only the live stream has a status line, which must start with the online text
				// while the server runs.
				assertTrue(infoDialogText(R.id.shoutcast_text), infoDialogText(R.id.shoutcast_text)
						.startsWith(station.getString(R.string.metadata_status_online)));
			}
			ShadowDialog.getLatestDialog().dismiss();
			// Robolectric prepares a dialog only when it makes it; Android prepares it each time.
			station.removeDialog(shadowOf(station).getLastShownDialogId());
			// Clears Robolectric's record of dialogs, so the next getLatestDialog finds only the
			// one shown next.
			ShadowDialog.reset();
		}

		// With the station server gone, the stream's info has no status.
		server.stop();
		// Starts a new server and stops it at once, so nothing answers on the port during the
		// lookup below.
		server = Stations.startServer(host.app);
		server.stop();
		select(station, LIVE, R.string.audio_context_menu_track_info);
		host.runUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		assertEquals("", infoDialogText(R.id.shoutcast_text));
		// Leaves a running server for the stop in the @After method, as in the other tests.
		server = Stations.startServer(host.app);
	}

	@Test
	public void setsANotificationSoundAfterThePermissionFlow() throws Exception {
		Activity station = host.open(stationClass);
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		// Write-settings access is denied first, so choosing the sound must pass through the
		// confirmation dialog to the system screen for managing write settings.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		select(station, ASSET, R.string.audio_context_menu_notification_sound);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		Intent settings = shadowOf(station).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// Returning from that screen with access allowed must move on to requesting
		// WRITE_EXTERNAL_STORAGE.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(station).receiveResult(settings, Activity.RESULT_OK, null);
		String[] asked = shadowOf(station).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The shadow only records permission requests, so the grant is delivered by hand with the
		// recorded request code; afterwards a default notification sound must be set.
		station.onRequestPermissionsResult(shadowOf(station).getLastRequestedPermission().requestCode,
				asked, new int[] { PackageManager.PERMISSION_GRANTED });
		host.run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(station, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception {
		Activity station = host.open(stationClass);
		String[] titles = station.getResources().getStringArray(station.getResources()
				.getIdentifier(name + "_track_titles", "array", station.getPackageName()));
		// Sharing a row must send text holding its title and the server's track URL.
		select(station, HTTP_TRACK, R.string.audio_context_menu_share);
		Intent share = shadowOf(station).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(titles[HTTP_TRACK]) && text.contains(host.app.getString(R.string.station_server_track)));

		click(station, R.id.play);
		host.play(500);
		// Sharing from the options menu while playing must start with the listening_to text for
		// the first asset.
		shadowOf(station).clickMenuItem(R.id.share);
		share = shadowOf(station).getNextStartedActivity();
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(station.getString(R.string.listening_to, titles[ASSET])));
	}

	@Test
	public void downloadsCancelsAndRemovesARemoteTrack() throws Exception {
		Activity station = host.open(stationClass);
		String url = host.app.getString(R.string.station_server_track);
		// Assets and live streams offer no download item; only the remote track offers one.
		assertNull(contextItem(station, ASSET, R.string.audio_context_menu_download));
		assertNull(contextItem(station, LIVE, R.string.audio_context_menu_download));

		select(station, HTTP_TRACK, R.string.audio_context_menu_download);
		host.run();
		// Downloading through the menu must leave the track both in the cache service and on disk.
		assertTrue(host.cacheService.hasCachedFile(url));
		File file = new File(host.cacheService.getCachedPath(url));
		assertTrue(file.exists());

		select(station, HTTP_TRACK, R.string.audio_context_menu_remove_from_cache);
		// Removal runs as queued work, so runUntil waits for the cache entry to go before the file
		// is checked.
		host.runUntil(() -> !host.cacheService.hasCachedFile(url));
		assertFalse(file.exists());

		MenuItem add = contextItem(station, HTTP_TRACK, R.string.audio_context_menu_add_to_cache);
		// Adding without running Host leaves the item QUEUED, so the cancel item is offered and
		// can be chosen before the download starts.
		station.onContextItemSelected(add);
		assertEquals(CacheItem.CacheState.QUEUED, host.cacheService.getCacheItem(url).state);
		station.onContextItemSelected(contextItem(station, HTTP_TRACK, R.string.audio_context_menu_cancel_download));
		// Skips started services until the FileDownloader start. The service started right after
		// it must be the cancel action for the same URL.
		Intent download = shadowOf(host.app).getNextStartedService();
		while (!FileDownloader.class.getName().equals(download.getComponent().getClassName())) {
			download = shadowOf(host.app).getNextStartedService();
		}
		Intent cancel = shadowOf(host.app).getNextStartedService();
		assertEquals("com.mivorio.dev516441.app867202.FileDownloader.action.CANCEL", cancel.getAction());
		assertEquals(url, cancel.getStringExtra("com.mivorio.dev516441.app867202.extra.FROM_URI"));
	}

	@Test
	public void refreshExpandsThePlaylistAgainWithProgress() throws Exception {
		Activity station = host.open(stationClass);
		File saved = station.getFileStreamPath(name + "_playlist.json");
		saved.delete();
		// With the saved file gone, refresh must show its action view as progress until Host runs
		// the rebuild, which collapses the view and writes the file again.
		shadowOf(station).clickMenuItem(R.id.refresh);
		MenuItem refresh = shadowOf(station).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.run();
		assertFalse(refresh.isActionViewExpanded());
		assertTrue(saved.exists());
	}
}
