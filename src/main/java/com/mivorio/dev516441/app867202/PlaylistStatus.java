/*
 * States a playlist manager moves through while loading, expanding and saving, with UNKNOWN before
 * anything is known.
 */
package com.mivorio.dev516441.app867202;

/**
 * What a playlist manager is doing or last did; the managers keep it in their shared preferences
 * and send it with their broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
