/*
 * Exercises Playlist navigation and persistence without any screen. A helper builds playlists of
 * numbered asset tracks through PlaylistExpander, and the tests drive advance and previous under
 * each shuffle and repeat mode, then check the current index. Each navigation test calls
 * setCurrentIndex first to place the cursor. The JSON test saves a playlist through PlaylistLoader
 * into app storage under Robolectric, loads it back by the same name, and compares fields, items
 * and both equality checks.
 */
package com.mivorio.dev516441.app867202;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds a playlist of the given size with files t0.ogg, t1.ogg and so on, all of type ASSET
	 * with empty titles and an empty third array. Shuffle and repeat are set on the expander
	 * before build, and the mode tests rely on the built playlist carrying them.
	 */
	static Playlist playlist(int tracks, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
		String[] files = new String[tracks], titles = new String[tracks], types = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "t" + i + ".ogg";
			titles[i] = "";
			types[i] = "ASSET";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder")
				.expand(files, titles, new String[0], types);
		expander.shuffleMode = shuffle;
		expander.repeatMode = repeat;
		return expander.build();
	}

	@Test
	public void sequentialStopsAtTheEndUnlessRepeatingAll() {
		Playlist off = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		off.setCurrentIndex(1);
		// From index 1 of three tracks, an automatic advance moves to 2. A second advance finds no
		// next track with repeat off, so it returns false and leaves the index at 2.
		assertTrue(off.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, off.getCurrentIndex());
		assertFalse(off.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, off.getCurrentIndex());
		off.setCurrentIndex(0);
		// With repeat off, previous from the first track also returns false.
		assertFalse(off.previous());

		Playlist all = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		// With repeat all, advancing from the last index 2 wraps to 0, and previous from 0 wraps
		// back to 2.
		assertTrue(all.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.previous());
		assertEquals(2, all.getCurrentIndex());
	}

	@Test
	public void repeatOneRepeatsOnlyAtTheEndOfATrack() {
		Playlist one = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		// Repeat one keeps index 1 on an automatic advance, as when a track ends. A manual advance
		// still moves on to 2, and a manual advance past the last track returns false, as with
		// repeat off.
		assertTrue(one.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, one.getCurrentIndex());
		assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, one.getCurrentIndex());
		assertFalse(one.advance(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void shufflePlaysEveryTrackOnceThenStopsOrStartsAgain() {
		// The same checks run once with repeat off and once with repeat all, each time on eight
		// tracks starting at index 3.
		for (Playlist.RepeatMode repeat : new Playlist.RepeatMode[] { Playlist.RepeatMode.OFF, Playlist.RepeatMode.ALL_TRACKS }) {
			Playlist shuffled = playlist(8, Playlist.ShuffleMode.SHUFFLE, repeat);
			shuffled.setCurrentIndex(3);
			Set<Integer> played = new HashSet<Integer>();
			played.add(3);
			// Seven manual advances must visit the other seven tracks. Because Set.add returns
			// true for each, no index repeats, so after the loop all eight tracks have played
			// exactly once.
			for (int i = 0; i < 7; i++) {
				assertTrue(shuffled.advance(Playlist.AdvanceReason.MANUAL));
				assertTrue(played.add(shuffled.getCurrentIndex()));
			}
			int last = shuffled.getCurrentIndex();
			// Calling previous and then advance must land back on the last track, which shows the
			// shuffled order is kept rather than drawn anew.
			assertTrue(shuffled.previous());
			assertTrue(shuffled.advance(Playlist.AdvanceReason.MANUAL));
			assertEquals(last, shuffled.getCurrentIndex());
			// At the end of the shuffled order, an automatic advance succeeds only with repeat
			// all.
			assertEquals(repeat == Playlist.RepeatMode.ALL_TRACKS, shuffled.advance(Playlist.AdvanceReason.AUTOMATIC));
			// Starting again plays another track first, not the one that just ended.
			assertEquals(repeat == Playlist.RepeatMode.OFF, shuffled.getCurrentIndex() == last);
		}
	}

	@Test
	public void jsonRoundTripKeepsTheTracksAndFields() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The three items cover each track type: an asset with a title, a remote track with an
		// empty title, and a live stream. The third array holds one string per track.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("station", "Radio/folder").expand(
				new String[] { "a.ogg", "http://host/b.ogg", "http://host/live" },
				new String[] { "A", "", "Live" }, new String[] { "first", "second", "third" },
				new String[] { "ASSET", "STREAM", "LIVE_STREAM" });
		expander.author = "author";
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist saved = expander.build();
		saved.setCurrentIndex(2);
		// The artist is set after build, so the saved file must carry item fields changed on the
		// playlist itself, not only what the expander produced.
		saved.getItem(0).artist = "artist";
		// This time is taken before save, so the loaded timestamp can be checked as written at or
		// after it.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(context, "round.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "round.json");
		assertTrue(loader.timestamp >= before);
		Playlist read = loader.readPlaylist(context);
		assertEquals(3, read.size());
		assertEquals("station", read.id);
		assertEquals("Radio/folder", read.folder);
		assertEquals("author", read.author);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals(2, read.getCurrentIndex());
		// The remote track's empty title reads back as b.ogg, the file name at the end of its URL.
		assertEquals("b.ogg", read.getItem(1).title);
		assertEquals("artist", read.getItem(0).artist);
		for (int i = 0; i < 3; i++) assertTrue(read.getItem(i).matches(saved.getItem(i)));
		assertTrue(read.getItem(2).type.isLiveStream());
		// isSameAs holds for the reloaded playlist while isEqualTo does not, so the two methods
		// compare different things.
		assertTrue(read.isSameAs(saved));
		assertFalse(read.isEqualTo(saved));
	}
}
