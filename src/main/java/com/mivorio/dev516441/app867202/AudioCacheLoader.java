/*
 * Loads a cache map from a file on the service's worker thread and publishes it under the file
 * name, unless the service is being destroyed. Each request ends in one local broadcast whose
 * action is the prefix plus the result. It carries the file name and the caller's merge flag back
 * unchanged.
 */
package com.mivorio.dev516441.app867202;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved cache map from the app's files and publishes it with AudioCacheService.putCache,
 * then tells the cache service by a LOADED, FILE_NOT_FOUND, ERROR or CANCELLED broadcast.
 */
public class AudioCacheLoader extends IntentService {

	static final String EXTRA_FILENAME = "com.mivorio.dev516441.app867202.extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev516441.app867202.extra.MERGE_AND_DELETE";
	private static final String BROADCAST = "com.mivorio.dev516441.app867202.AudioCacheLoader.broadcast.";

	/**
	 * Set by onDestroy and read on the worker thread, hence volatile; a map read after it is set
	 * is dropped, not published.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// A fresh map is used for each request, so a read that fails partway is never published.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		String result;
		try {
			map.read(getFileStreamPath(fileName));
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.putCache(fileName, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName)
				.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
