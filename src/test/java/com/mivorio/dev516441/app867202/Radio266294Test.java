package com.mivorio.dev516441.app867202;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * Radio266294 names its blink helpers the other way round (startBlink shows the time, stopBlink
 * starts the blinking): the elapsed time must stay shown while playing and blink only while paused.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio266294Test {

	private static Set<Integer> visibilities(Host host, View view) throws Exception {
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 8; i++) {
			host.play(250);
			seen.add(view.getVisibility());
		}
		return seen;
	}

	@Test
	public void theElapsedTimeBlinksOnlyWhilePaused() throws Exception {
		Host host = new Host();
		Activity station = host.open(Radio266294.class);
		View time = station.findViewById(R.id.time_current);
		station.findViewById(R.id.play).performClick();
		host.play(500);
		assertTrue(host.audioService.isPlaying());
		assertFalse(visibilities(host, time).contains(View.INVISIBLE));

		station.findViewById(R.id.pause).performClick();
		host.run();
		assertTrue(host.audioService.isPaused());
		assertTrue(visibilities(host, time).contains(View.INVISIBLE));
	}
}
