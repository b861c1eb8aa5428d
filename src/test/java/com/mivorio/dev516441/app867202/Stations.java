/*
 * Holds the station class names that the parameterized tests run over, and starts the station
 * server for them. startServer takes its port from the station_server_live URL resource, so the
 * server listens where the stations connect, and serves files from stubs/station.
 */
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
	/**
	 * Simple class names in the app package. Each must name an activity class, since the tests
	 * load them with Class.forName.
	 */
	static final String[] NAMES = { "Radio246051", "Radio246053", "Radio246056", "Radio246057", "Radio246058", "Radio246059", "Radio246060", "Radio246061", "Radio246062", "Radio246063", "Radio246065", "Radio246066", "Radio246067", "Radio246068", "Radio246069", "Radio246071", "Radio246075", "Radio246076", "Radio246077", "Radio246078", "Radio246079", "Radio246083", "Radio246084", "Radio266287", "Radio266288", "Radio266294", "Radio266295", "Radio266296", "Radio266297", "Radio266298", "Radio266299", "Radio266300", "Radio266301" };

	/**
	 * The stand-in station server, on the port that the stations' URLs name.
	 */
	static StationServer startServer(Context context) throws IOException {
		// Uri.getPort gives -1 when the URL names no port.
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
		// The field is private, so access is opened before the static is set to null; the null
		// target is allowed because the field is static.
		instance.setAccessible(true);
		instance.set(null, null);
		AudioCacheService.putCache("audio_cache.dat", null);
	}

	/**
	 * Wraps each name in a one-element array, the row shape that
	 * ParameterizedRobolectricTestRunner passes to a test constructor.
	 */
	static List<Object[]> parameters() {
		List<Object[]> parameters = new ArrayList<Object[]>();
		for (String name : NAMES) parameters.add(new Object[] { name });
		return parameters;
	}
}
