/*
 * Handles only the SET_DOWNLOADED action. It marks a URL as downloaded to a given path in a named
 * cache file, using the map published under that name when there is one and otherwise reading the
 * file. The map is then written back to the file. The answer copies all of the request's extras,
 * so its receiver learns which file, key and path it concerns.
 */
package com.mivorio.dev516441.app867202;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one, in the foreground, and
 * answers with a SAVED, ERROR or CANCELLED broadcast that carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev516441.app867202.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST = "com.mivorio.dev516441.app867202.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_CACHE_FILENAME = "com.mivorio.dev516441.app867202.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.mivorio.dev516441.app867202.extra.KEY";
	private static final String EXTRA_PATH = "com.mivorio.dev516441.app867202.extra.PATH";

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Other actions end here with no foreground and no broadcast.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
		startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
		String fileName = intent.getStringExtra(EXTRA_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String result;
		try {
			// The map published under the name holds the latest state; else the one on disk.
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			File file = getFileStreamPath(fileName);
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				try {
					map.read(file);
				} catch (FileNotFoundException e) {
					// A cache file not saved yet starts empty.
				}
			}
			// The key is the track URL, and setPath keeps only the path's file name. hasCachedFile
			// becomes true once both path and flag are set. setStatus comes last and tells the
			// map's status listener.
			map.setPath(key, intent.getStringExtra(EXTRA_PATH));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(file);
			// As in the saver, a cancel still leaves the file written.
			result = cancelled ? "CANCELLED" : "SAVED";
		} catch (IOException e) {
			result = "ERROR";
		}
		stopForeground(true);
		Intent answer = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
