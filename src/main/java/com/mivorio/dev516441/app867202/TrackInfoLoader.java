/*
 * Declares only the listener that reports a change of a track's cache state by its path.
 */
package com.mivorio.dev516441.app867202;

/**
 * Something that keeps track states for the stations' lists, and tells a listener when one
 * changes.
 */
public interface TrackInfoLoader {

	interface StatusListener {
		void onStatusChanged(String path, CacheItem.CacheState status);
	}
}
