/*
 * Runs each station's generated playlist IntentService under Robolectric, once for each station
 * name that Stations.parameters() supplies. Each test sends action intents through handle(), which
 * runs the service synchronously and then idles the main looper. That delivers the
 * LocalBroadcastManager broadcasts the service sends to the receiver registered in listen().
 * Results are read back from the broadcasts list, mostly its last entry, through last(). Playlist
 * files live in the app's private file store, and savePlaylist() rewrites their stored timestamp
 * to give them a chosen age.
 */
package com.mivorio.dev516441.app867202;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Each station's PlaylistManager, driven by its intents as the station sends them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Every extra key starts with this fixed prefix, while action and broadcast names use prefix,
	 * which includes the station.
	 */
	private static final String EXTRA = "com.mivorio.dev516441.app867202.PlaylistManager.extra.";
	/**
	 * One day in milliseconds, 86,400,000. It is the maximum age passed to each load and the unit
	 * used to age saved files.
	 */
	private static final long DAY = 86400000L;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations() {
		return Stations.parameters();
	}

	private final String station;
	private final String prefix;
	/**
	 * Every received broadcast in arrival order, kept across calls within one test, so assertions
	 * read from the tail.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private Context context;

	public PlaylistManagerTest(String station) {
		this.station = station;
		this.prefix = "com.mivorio.dev516441.app867202." + station + ".PlaylistManager.";
	}

	@Before
	public void listen() throws Exception {
		Stations.reset();
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// Registers for these five broadcast names of this station only. Broadcasts for other
		// stations are never recorded.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + name);
		}
		// A filter must list every category an intent carries, so this lets broadcasts with the
		// default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@SuppressWarnings("unchecked")
	private void handle(String action, Intent extras) throws Exception {
		// A station without a class named station plus "_PlaylistManager" throws
		// ClassNotFoundException here and fails the test.
		Class<? extends IntentService> manager = (Class<? extends IntentService>)
				Class.forName("com.mivorio.dev516441.app867202." + station + "_PlaylistManager");
		Intent intent = new Intent(prefix + "action." + action).putExtras(extras);
		// handleIntent runs the intent on the test thread, so the service's work is done when this
		// returns.
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
		// Local broadcasts are queued on the main looper. Without this idle they would never reach
		// broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String last(String broadcast) {
		// Throws if nothing was received yet, because the index would be -1.
		Intent intent = broadcasts.get(broadcasts.size() - 1);
		assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
		return intent.getStringExtra(EXTRA + "STATUS");
	}

	private int array(String name) {
		// getIdentifier returns 0 when the station has no such array resource.
		return context.getResources().getIdentifier(station + "_track_" + name, "array", context.getPackageName());
	}

	private void savePlaylist(String file, long age) throws Exception {
		// A one-track playlist whose id is the station, matching the PLAYLIST_ID checked after the
		// fresh load.
		Playlist playlist = new Playlist.PlaylistExpander(station, station + "/folder")
				.expand(new String[] { "a.ogg" }, new String[] { "A" }, new String[] { "" }, new String[] { "ASSET" }).build();
		new Playlist.PlaylistLoader(playlist).save(context, file);
		JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(context.getFileStreamPath(file).toPath()), "UTF-8"));
		// Sets the timestamp to now minus age. For example, 2 * DAY makes the file 172,800,000 ms
		// old, past the one-day limit.
		json.put("timestamp", System.currentTimeMillis() - age);
		try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(file))) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	private Intent load(String file) {
		return new Intent().putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
	}

	@Test
	public void loadReportsAFreshAStaleAndAMissingPlaylist() throws Exception {
		handle("LOAD", load("missing.json"));
		assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED"));

		savePlaylist("stale.json", 2 * DAY);
		handle("LOAD", load("stale.json"));
		assertEquals("STALE", last("PLAYLIST_NOT_LOADED"));

		// A lone brace is not valid JSON, so the file exists but cannot be parsed.
		try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			out.write("{".getBytes("UTF-8"));
		}
		handle("LOAD", load("broken.json"));
		assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED"));

		// Half a day, 43,200,000 ms, is within DAY, so this load succeeds.
		savePlaylist("fresh.json", DAY / 2);
		handle("LOAD", load("fresh.json"));
		last("PLAYLIST_LOADED");
		assertEquals(station, broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	@Test
	public void expandBuildsTheResourceTracksAndSavesThem() throws Exception {
		savePlaylist("source.json", 0);
		handle("LOAD", load("source.json"));
		// A play start waits for this station's playlist; the expand hands it over.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// The play start carries this station's id and a pending LOAD broadcast. The later expand
		// should hand the new tracks to this service.
		service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, station)
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getBroadcast(context, 0, new Intent(prefix + "action.LOAD"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		handle("EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", array("files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
				.putExtra(EXTRA + "FILENAME", "expanded.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		// With SAVE_AFTER_EXPANDING, EXPANDED comes just before SAVED, so it is second from last.
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
		last("PLAYLIST_SAVED");

		// Reads the saved file with a separate loader, so the check does not rely on the service's
		// in-memory state.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "expanded.json");
		Playlist expanded = loader.readPlaylist(context);
		String[] files = context.getResources().getStringArray(array("files"));
		assertEquals(files.length, expanded.size());
		// The service also holds the expanded tracks, which shows that the expand reached the
		// waiting play start.
		assertEquals(files.length, service.getPlaylist().size());
		assertEquals(files[0], service.getPlaylist().getItem(0).uri);
		assertEquals(files[files.length - 1], expanded.getItem(files.length - 1).uri);
		assertEquals(station + "/folder", expanded.folder);
		// The result is compared with an expander built for the same station id with a null folder
		// and no tracks.
		assertTrue(expanded.isSameAs(new Playlist.PlaylistExpander(station, null).build()));
	}
}
