/*
 * Runs the three track-info tasks under Robolectric and collects whatever their callbacks deliver
 * into one shared list. StreamInfoTask is pointed at the local StationServer's live stream or at a
 * throwaway HttpServer that answers badly. AssetInfoTask and HttpInfoTask read tags that were
 * first registered on ShadowMediaMetadataRetriever. Each test gets its own server from start() and
 * loses it in stop(). Assertions run only after the waiting helper sees the callbacks' results.
 */
package com.mivorio.dev516441.app867202;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The track info tasks on good and bad answers, from the station server, an asset, or a server
 * that answers badly.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private Context context;
	private StationServer server;
	/**
	 * Filled by the task callbacks and read by the assertions; tests clear it between phases so
	 * that get(0) is always the newest result.
	 */
	private final List<Object> results = new ArrayList<Object>();

	@Before
	public void start() throws Exception {
		Stations.reset();
		context = RuntimeEnvironment.getApplication();
		server = Stations.startServer(context);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Waits, through CacheTest.idleUntil, until some callback has added a result, so the checks
	 * never run before the task has delivered.
	 */
	private void awaitResult() throws InterruptedException {
		CacheTest.idleUntil(() -> !results.isEmpty());
	}

	@Test
	public void streamInfoCountsTheListenersOfTheLiveStream() throws Exception {
		String live = context.getString(R.string.station_server_live);
		// Reading one byte proves serveLive has already counted this listener, because addListener
		// runs before any byte is sent; the status request then sees exactly one listener.
		InputStream listener = new URL(live).openStream();
		listener.read();
		new StreamInfoTask(info -> results.add(info)).execute(live);
		awaitResult();
		// Closed only after the result arrives; closing earlier could drop the count before
		// /7.html is read.
		listener.close();
		ShoutcastInfo info = (ShoutcastInfo) results.get(0);
		assertEquals(1, info.currentListeners);
		assertEquals(1, info.peakListeners);
		assertEquals(1, info.uniqueListeners);
		assertEquals(1, info.online);
		// 16 and 32 are StationServer's MAX_LISTENERS and BITRATE_KBPS; the title is the live/
		// file name with its extension cut and underscores turned to spaces.
		assertEquals(16, info.maxListeners);
		assertEquals(32, info.bitrate);
		assertEquals("Live Tone", info.getSongTitle());
	}

	@Test
	public void streamInfoReportsABadAnswerWithItsStatus() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		bad.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>not a status</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		bad.start();
		try {
			// Only /7.html is served, yet the task is given /stream, so the status request must go
			// to /7.html on the stream's host and port.
			String stream = "http://localhost:" + bad.getAddress().getPort() + "/stream";
			StreamInfoTask.DownloadCallback callback = new StreamInfoTask.DownloadCallback() {
				@Override public void onInfoDownloaded(ShoutcastInfo info) {
					results.add(info);
				}

				@Override public void onDownloadStatus(String data, int status) {
					results.add(status + " " + data);
				}
			};
			new StreamInfoTask(callback).execute(stream);
			CacheTest.idleUntil(() -> results.size() == 2);
			// A body that is not a comma list comes back raw with status -1, and the same shared
			// ShoutcastInfo.empty() instance follows as the info.
			assertEquals("-1 <html><body>not a status</body></html>", results.get(0));
			assertSame(ShoutcastInfo.empty(), results.get(1));

			results.clear();
			// Without the context, the server answers 404, which the task reports as
			// STATUS_HTTP_ERROR; only that first word is checked.
			bad.removeContext("/7.html");
			new StreamInfoTask(callback).execute(stream);
			CacheTest.idleUntil(() -> results.size() == 2);
			assertEquals(StreamInfoTask.STATUS_HTTP_ERROR + "", ((String) results.get(0)).split(" ")[0]);
			assertSame(ShoutcastInfo.empty(), results.get(1));
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			bad.stop(0);
		}
	}

	@Test
	public void assetInfoReadsTheTagsOfTheAssetOrGivesNull() throws Exception {
		AssetFileDescriptor afd = context.getAssets().openFd("Radio246051/radio_playlist_2/track1.ogg");
		// The shadow matches metadata by DataSource, so this key uses the same descriptor, start
		// offset and length that the task is given.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Tone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		new AssetInfoTask(result -> results.add(result)).execute(afd);
		awaitResult();
		AudioItem tags = (AudioItem) results.get(0);
		assertEquals("Morning Tone", tags.title);
		assertEquals("Mivorio", tags.artist);
		assertEquals("2026", tags.year);

		results.clear();
		AssetFileDescriptor other = context.getAssets().openFd("Radio246051/radio_playlist_2/track2.ogg");
		// This registration makes reading the second asset throw, and the task must then give
		// null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(other.getFileDescriptor(),
				other.getStartOffset(), other.getLength()), new IllegalArgumentException("unreadable"));
		// String.valueOf turns a null result into the text "null", which the assertion compares.
		new AssetInfoTask(result -> results.add(String.valueOf(result))).execute(other);
		awaitResult();
		assertEquals("null", results.get(0));
	}

	@Test
	public void httpInfoReadsTheTagsOfAServedTrackOrGivesNull() throws Exception {
		String track = context.getString(R.string.station_server_track);
		// The key is the track URL with an empty header map, and the lookup needs that same pair.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(track, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in");
		new HttpInfoTask(result -> results.add(result)).execute(track);
		awaitResult();
		assertEquals("Stand-in", ((AudioItem) results.get(0)).album);
		assertEquals(track, ((AudioItem) results.get(0)).uri);

		results.clear();
		// The changed URL names no file in tracks/, so the server answers 404, and nothing is
		// registered for it, so the result is null.
		new HttpInfoTask(result -> results.add(String.valueOf(result))).execute(track.replace("sample", "missing"));
		awaitResult();
		assertEquals("null", results.get(0));
	}
}
