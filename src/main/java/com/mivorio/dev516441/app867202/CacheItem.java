/*
 * Holds one cache entry's mutable fields, which AudioCacheMap creates, changes and saves.
 */
package com.mivorio.dev516441.app867202;

/**
 * What the audio cache knows of one track: its download and play state, and its file.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
		PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Handed out for unknown URLs, so its fields must stay at their defaults.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	/** True while the downloaded file is in the cache. */
	public boolean available;
	/** The cached file's name in the cache directory. */
	public String fileName;
	/**
	 * Stored as setProgress gives it, with no range check.
	 */
	public int progress;

	/**
	 * The item that stands for no entry.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
