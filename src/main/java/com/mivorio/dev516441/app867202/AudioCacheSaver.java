/*
 * Writes the map published under a file name to that file, in the foreground, and reports the
 * result by a local broadcast carrying the file name. When no map is published, it answers ERROR
 * without writing.
 */
package com.mivorio.dev516441.app867202;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map published under a file name to that file in the app's files, in the
 * foreground, then answers with a SAVED, ERROR or CANCELLED broadcast.
 */
public class AudioCacheSaver extends IntentService {

	private static final String BROADCAST = "com.mivorio.dev516441.app867202.AudioCacheSaver.broadcast.";

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification the cache's writers show while they run in the foreground.
	 */
	static Notification savingNotification(Service service) {
		// Uses the audio_cache channel; AudioCacheUpdater shows this notification under the same
		// id.
		return new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(service.getString(R.string.status_saving_cache))
				.setOnlyAlertOnce(true)
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The service enters the foreground before the write, so it stays in the foreground while
		// the file is written.
		startForeground(R.id.audio_cache_save_notification, savingNotification(this));
		String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(getFileStreamPath(fileName));
				// A cancel that arrives during the write still leaves the file written; only the
				// answer says CANCELLED.
				result = cancelled ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		// The true argument removes the notification.
		stopForeground(true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
