/*
 * Drives AudioCacheService and the IntentServices it starts by hand under Robolectric, and keeps
 * every cache and downloader broadcast in order in one list. Started services are taken from the
 * shadow application's queue. They run either at once with handleIntent, or on their own worker
 * thread with onStartCommand when the test must act during a download. In that case idleUntil
 * polls with real sleeps while the main looper delivers the broadcasts.
 */
package com.mivorio.dev516441.app867202;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService with FileDownloader and the loader, saver and updater services, against the
 * stand-in station server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	private static final String CACHE = "com.mivorio.dev516441.app867202.AudioCache.broadcast.";
	private static final String FROM_URI = "com.mivorio.dev516441.app867202.extra.FROM_URI";

	private Application context;
	private StationServer server;
	private String base;
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void start() throws Exception {
		Stations.reset();
		context = RuntimeEnvironment.getApplication();
		server = Stations.startServer(context);
		// Removes every "/live" from the live stream's URL to get the server root that the track
		// paths are added to.
		base = context.getString(R.string.station_server_live).replace("/live", "");
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED" }) {
			filter.addAction(CACHE + name);
		}
		filter.addAction("com.mivorio.dev516441.app867202.FileDownloader.broadcast.PROGRESS");
		filter.addAction("com.mivorio.dev516441.app867202.FileDownloader.broadcast.CANCELLED");
		// The broadcasts carry the default category, and a filter must list each category an
		// intent has in order to match it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void stop() {
		server.stop();
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<String>();
		// The greedy pattern removes everything up to the last dot, so each action shrinks to its
		// last word, such as DOWNLOADED.
		for (Intent intent : broadcasts) actions.add(intent.getAction().replaceFirst(".*\\.", ""));
		return actions;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the main looper run while other threads work, until done or ten seconds pass.
	 */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Sleeping lets worker threads progress, and idling delivers what they posted to the main
		// looper. On timeout it returns quietly, and the caller's assertions fail instead.
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			idle();
		}
	}

	private AudioCacheService cacheService() {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		// Every service here uses the same file name, which the restart test relies on.
		service.switchFile("audio_cache.dat");
		return service;
	}

	/**
	 * Runs the next started service of the class on its intent, as the system would.
	 */
	private <T extends android.app.IntentService> void runStarted(Class<T> serviceClass) {
		Intent intent;
		do {
			// Started services of other classes are skipped; one of the wanted class must be
			// queued, or the null intent throws.
			intent = shadowOf(context).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(serviceClass.getName()));
		// handleIntent runs the work synchronously on the test thread; idling afterwards delivers
		// the broadcasts it queued.
		Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
		idle();
	}

	@Test
	public void downloadsAServedTrackIntoTheCache() throws Exception {
		AudioCacheService service = cacheService();
		String url = base + "/tracks/sample.ogg";
		assertTrue(service.download(url, false, false, null));
		// The item is QUEUED until the downloader runs, and the foreground notification already
		// shows the downloading title.
		assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url).state);
		assertEquals(context.getString(R.string.status_downloading), shadowOf(
				shadowOf(service).getLastForegroundNotification()).getContentTitle());
		runStarted(FileDownloader.class);

		assertTrue(actions().contains("DOWNLOADING"));
		assertTrue(actions().contains("PROGRESS"));
		assertEquals("DOWNLOADED", actions().get(actions().size() - 1));
		CacheItem item = service.getCacheItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.available);
		File file = new File(service.getCachedPath(url));
		assertEquals(new File("stubs/station/tracks/sample.ogg").length(), file.length());
		// The progress notification is the foreground one, gone once the download is done.
		assertTrue(shadowOf(service).isForegroundStopped());

		// Asking again for the cached track leaves the foreground at once.
		assertTrue(service.download(url, false, false, null));
		assertTrue(shadowOf(service).isForegroundStopped());

		assertTrue(service.removeCachedFile(url));
		// The test waits for DELETED, letting other threads work, before it checks the file.
		idleUntil(() -> actions().contains("DELETED"));
		assertFalse(file.exists());
		assertEquals("DELETED", actions().get(actions().size() - 1));
		assertFalse(service.hasCachedFile(url));
	}

	@Test
	public void refusesAWebPageAndReportsAServerError() {
		AudioCacheService service = cacheService();
		// A web page is refused for its content type, and a missing track gets a 404; both end in
		// ERROR with no cached file.
		for (String path : new String[] { "/7.html", "/tracks/missing.ogg" }) {
			String url = base + path;
			service.download(url, false, false, null);
			runStarted(FileDownloader.class);
			assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
			assertFalse(new File(service.getCachedPath(url)).exists());
		}
		List<String> messages = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			// The error messages sit in the extra ending in FILE and come in loop order: the
			// page's first, the 404's second.
			if (intent.getAction().endsWith("ERROR")) messages.add(intent.getStringExtra("com.mivorio.dev516441.app867202.extra.FILE"));
		}
		assertEquals("Unacceptable content-type.", messages.get(0));
		assertTrue(messages.get(1), messages.get(1).startsWith("HTTP 404"));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		AudioCacheService service = cacheService();
		// The /live URL is expected to be still downloading when the cancel arrives.
		String url = base + "/live";
		service.download(url, false, false, null);
		Intent download;
		do {
			download = shadowOf(context).getNextStartedService();
		} while (!download.getComponent().getClassName().equals(FileDownloader.class.getName()));
		// One downloader instance is fed with onStartCommand, so the download runs on its worker
		// thread and the later cancel intent reaches the same instance.
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
		downloader.onStartCommand(download, 0, 1);
		idleUntil(() -> actions().contains("PROGRESS"));
		assertTrue(actions().contains("PROGRESS"));

		service.cancelDownload(url);
		Intent cancel = shadowOf(context).getNextStartedService();
		downloader.onStartCommand(cancel, 0, 2);
		downloader.onDestroy();
		// One CANCELLED from the request, one from the download as it stops.
		idleUntil(() -> actions().lastIndexOf("CANCELLED") != actions().indexOf("CANCELLED"));
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
		assertFalse(actions().contains("DOWNLOADED"));
		String path = service.getCachedPath(url);
		assertFalse(new File(path).exists());
		// Neither the finished file nor the partial .part file may remain.
		assertFalse(new File(path + ".part").exists());
	}

	@Test
	public void aCancelLeavesTheDownloadsQueuedBehindIt() throws Exception {
		AudioCacheService service = cacheService();
		String live = base + "/live", track = base + "/tracks/sample.ogg";
		service.download(live, false, false, null);
		service.download(track, false, false, null);
		FileDownloader downloader = null;
		// Both download intents go to one downloader, so the second waits behind the first on its
		// single worker thread.
		for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
			if (!intent.getComponent().getClassName().equals(FileDownloader.class.getName())) continue;
			if (downloader == null) downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
			downloader.onStartCommand(intent, 0, 1);
		}
		idleUntil(() -> actions().contains("PROGRESS"));

		service.cancelDownload(live);
		// The cancel intent is taken to be the next started service.
		downloader.onStartCommand(shadowOf(context).getNextStartedService(), 0, 2);
		// Once the cancel frees the worker, it moves on to the queued track, which must finish
		// without any ERROR.
		idleUntil(() -> actions().contains("DOWNLOADED"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(track).state);
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(live).state);
		assertFalse(actions().contains("ERROR"));
	}

	@Test
	public void theCacheMapSurvivesARestartAndMergesWhatCameMeanwhile() {
		AudioCacheService service = cacheService();
		// The loader runs before any change, so the first service starts from the loaded map.
		runStarted(AudioCacheLoader.class);
		service.setItemState("http://a/1.ogg", CacheItem.CacheState.DOWNLOADED);
		service.setItemAvailable("http://a/1.ogg", true);
		service.onStartCommand(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.SAVE_CACHE"), 0, 1);
		runStarted(AudioCacheSaver.class);
		assertTrue(actions().contains("SAVED"));

		// A new process: nothing published, a new service.
		AudioCacheService.putCache("audio_cache.dat", null);
		AudioCacheService restarted = cacheService();
		// This state is set before the saved map loads, and the merge must keep it beside the
		// saved entry.
		restarted.setItemState("http://a/2.ogg", CacheItem.CacheState.QUEUED);
		runStarted(AudioCacheLoader.class);
		assertEquals("LOADED", actions().get(actions().size() - 1));
		assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getCacheItem("http://a/1.ogg").state);
		assertTrue(restarted.getCacheItem("http://a/1.ogg").available);
		assertEquals(CacheItem.CacheState.QUEUED, restarted.getCacheItem("http://a/2.ogg").state);
	}

	@Test
	public void evictsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
		final List<String> evicted = new ArrayList<String>();
		// The map holds two items; its listener records each evicted url with the deleted flag it
		// is given.
		AudioCacheMap map = new AudioCacheMap(2, (url, path, deleted) -> evicted.add(url + " " + deleted));
		new File(map.getDirectory()).mkdirs();
		for (String url : new String[] { "http://a/1.ogg", "http://a/2.ogg" }) {
			String path = map.createPath(url);
			new File(path).createNewFile();
			map.setPath(url, path);
		}
		File first = new File(map.getCachedPath("http://a/1.ogg"));
		// Reading item 2 makes item 1 the least recently used, so adding a third entry evicts item
		// 1 alone and deletes its file.
		map.getItem("http://a/2.ogg");
		map.setStatus("http://a/3.ogg", CacheItem.CacheState.QUEUED);
		assertEquals(1, evicted.size());
		assertEquals("http://a/1.ogg true", evicted.get(0));
		assertFalse(first.exists());
		assertFalse(map.contains("http://a/1.ogg"));
	}
}
