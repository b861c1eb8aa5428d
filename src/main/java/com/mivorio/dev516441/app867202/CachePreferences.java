/*
 * Gives the cache's two switches as static flags.
 */
package com.mivorio.dev516441.app867202;

/**
 * The audio cache's settings. The app has no settings screen, so they keep their defaults: the
 * cache is on and queued tracks are downloaded by themselves.
 */
public final class CachePreferences {

	/**
	 * Nothing in this class changes either flag, so both getters return true.
	 */
	private static volatile boolean cacheEnabled = true;
	private static volatile boolean autoDownloadEnabled = true;

	private CachePreferences() {
	}

	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public static boolean isAutoDownloadEnabled() {
		return autoDownloadEnabled;
	}
}
