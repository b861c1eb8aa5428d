package com.mivorio.dev516441.app867202;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The stations in the build, for the tests that run over each of them.
 */
final class Stations {
	static final String[] NAMES = { "Radio246051", "Radio266298", "Radio266299", "Radio266300", "Radio266301" };

	/**
	 * The stand-in station server, on the port that the stations' URLs name.
	 */
	static StationServer startServer(Context context) throws IOException {
		int port = Uri.parse(context.getString(R.string.station_server_live)).getPort();
		return StationServer.start(new File("stubs/station"), port);
	}

	/**
	 * Drops what one test's app left in the support library's and the cache's statics, which the
	 * sandbox keeps from test to test: the broadcast manager with its receivers, the cache index.
	 */
	static void reset() throws Exception {
		java.lang.reflect.Field instance =
				android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		AudioCacheService.putCache("audio_cache.dat", null);
	}

	static List<Object[]> parameters() {
		List<Object[]> parameters = new ArrayList<Object[]>();
		for (String name : NAMES) parameters.add(new Object[] { name });
		return parameters;
	}
}
