/*
 * Drives the app from the station list to a playing station and records the result instead of
 * asserting it. It starts the station server, clicks the chosen station's row, and builds the
 * activity from the intent that click started. Host then advances startup and playback. The window
 * is laid out at 480 by 800, and its rows and playing state are printed and drawn to a PNG. The
 * server is stopped in finally, even when a step throws.
 */
package com.mivorio.dev516441.app867202;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, as an example: the stand-in station server and the app under Robolectric, which
 * opens a station from the start screen (-Dstation=RadioNNNNNN, the first by default), plays its
 * first track, prints what the screen shows and saves it as target/RadioNNNNNN.png. Host does the
 * system's part, giving the MediaPlayer shadow the media info of each track.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		StationServer server = Stations.startServer(host.app);
		try {
			String name = System.getProperty("station", Stations.NAMES[0]);
			Activity start = Robolectric.buildActivity(StationsActivity.class).setup().get();
			// The start screen's list is the first child of the content view, so the row to click
			// is found by its position.
			ListView stations = (ListView) ((android.view.ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
			String[] classes = host.app.getResources().getStringArray(R.array.station_classes);
			// The row index is the position of the station's fully qualified class name in the
			// station_classes array, so list rows must follow that array's order; a name missing
			// from it gives -1.
			int index = java.util.Arrays.asList(classes).indexOf("com.mivorio.dev516441.app867202." + name);
			shadowOf(stations).performItemClick(index);
			// Robolectric only records the started activity, so the test reads the intent and
			// builds the station itself from it.
			Intent opened = shadowOf(start).getNextStartedActivity();
			@SuppressWarnings("unchecked")
			Class<? extends Activity> stationClass = (Class<? extends Activity>) Class.forName(opened.getComponent().getClassName());
			Activity station = Robolectric.buildActivity(stationClass, opened).setup().get();
			// Lets the station finish its queued startup work before play is pressed.
			host.run();
			station.findViewById(R.id.play).performClick();
			// Gives playback 1500 ms through Host, so elapsed time and state have moved before the
			// screen is read.
			host.play(1500);

			View screen = station.getWindow().getDecorView();
			// Measuring and laying out at a fixed 480 by 800 gives the recycler its child rows to
			// print and matches the bitmap size drawn below.
			screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 480, 800);
			System.out.println("Station: " + station.getTitle());
			RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText() + " | "
						+ ((TextView) row.findViewById(R.id.row_description)).getText() + " | "
						+ ((TextView) row.findViewById(R.id.row_state)).getText());
			}
			System.out.println("Now playing: " + ((TextView) station.findViewById(R.id.track_title)).getText()
					+ " (" + host.audioService.getPlaybackState() + ", "
					+ ((TextView) station.findViewById(R.id.time_current)).getText() + ")");

			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// The target directory must already exist, since FileOutputStream does not create
			// missing directories.
			File png = new File("target", name + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the quality value of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen: " + png.getPath());
		} finally {
			server.stop();
		}
	}
}
