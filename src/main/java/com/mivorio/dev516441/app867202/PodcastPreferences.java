/*
 * Reads the player type from the private "PodcastPreferences" preferences, defaulting to STREAM; a
 * stored name that is not a PlayerType constant makes valueOf throw.
 */
package com.mivorio.dev516441.app867202;

import android.content.Context;

/**
 * The player settings the stations read; without a settings screen they keep their defaults.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
