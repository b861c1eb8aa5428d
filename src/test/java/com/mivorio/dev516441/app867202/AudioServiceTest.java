/*
 * Plays a two-track asset playlist through AudioService on Robolectric's paused main looper. It
 * checks the order of the broadcasts, the now-playing text and the foreground notification at set
 * points in simulated time.
 */
package com.mivorio.dev516441.app867202;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	@Test
	public void playsATwoTrackPlaylistToItsEnd() throws Exception {
		Stations.reset();
		Context context = RuntimeEnvironment.getApplication();
		// Every source lasts 2000 ms and takes 100 ms to prepare, which fixes the timeline below.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));
		final List<String> events = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the service exists, so no broadcast is missed.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent intent) {
				events.add(AudioService.BROADCAST_TRACK_CHANGED.equals(intent.getAction())
						? "track " + intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1)
						: intent.getStringExtra(AudioService.EXTRA_STATE));
			}
		}, filter);

		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(new Playlist.PlaylistExpander("Radio246051", "Radio246051/radio_playlist_2")
				.expand(new String[] { "track1.ogg", "track2.ogg" }, new String[] { "One", "Two" },
						new String[] { "", "" }, new String[] { "ASSET", "ASSET" }).build());
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
		// After 1000 ms, track one has finished preparing at 100 ms and is playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(service.isPlaying());
		assertEquals("One", service.getNowPlayingText());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(4, notification.actions.length);

		// By 3000 ms, track one has ended at 2100 and track two has been playing since 2200.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("Two", service.getNowPlayingText());
		// By 6000 ms, track two has ended at 4200 and playback has stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertTrue(service.isStopped());
		// Each track sends its index, then Preparing and Playing; the end of the last track gives
		// Stopped.
		assertEquals(Arrays.asList("track 0", "Preparing", "Playing", "track 1", "Preparing", "Playing", "Stopped"), events);
	}
}
