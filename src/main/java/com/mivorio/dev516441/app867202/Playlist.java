/*
 * Holds a station's tracks in a fixed list with the index of the current one, -1 when none.
 * advance and previous move through them either sequentially or along a lazily built shuffled
 * order that starts with the track that was current when it was made. PlaylistExpander builds a
 * playlist from resource arrays on a thread that another may cancel. PlaylistLoader saves a
 * playlist as JSON in the app's private files and reads it back. Both helpers keep a volatile
 * state that other threads poll.
 */
package com.mivorio.dev516441.app867202;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A station's tracks, its current track and the order it plays them in.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * Where the playlist came from: AUTOMATIC ones are built by the app from its resources.
	 */
	public enum PlaylistSource { AUTOMATIC }

	/**
	 * MANUAL is a user's next; AUTOMATIC is the end of a track, which repeats it under ONE_TRACK.
	 */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	/**
	 * Created by prepare and shared by every playlist.
	 */
	private static Random random;

	/** The screen's class name; a reloaded or expanded copy keeps it. */
	public String id;
	/** The asset folder that asset tracks' uris are relative to. */
	public String folder;
	public String author;
	public String imageUrl;
	public String description;
	public String category;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/**
	 * setCurrentIndex maps any out-of-range index to -1.
	 */
	private int currentIndex = -1;
	/** Play order of the indexes under SHUFFLE, and the position of the current one in it. */
	private List<Integer> order;
	private int orderPosition;

	private Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/**
	 * Makes the shared random source that shuffling draws from.
	 */
	static synchronized void prepare() {
		// synchronized so two threads cannot each create a Random.
		if (random == null) random = new Random();
	}

	/**
	 * True when the station's resources hold tracks to expand: a file and a type for each.
	 */
	public static boolean hasResourceTracks(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// expand reads types[i] for every file, so each file needs a type: 3 files with 3 types
		// gives true, while 3 files with 2 types, or no files, gives false.
		return files.length > 0 && files.length == types.length;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Null for an index out of range.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isPlayable(int index) {
		AudioItem item = getItem(index);
		return item != null && item.hasUri();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, so no row matches before a track is chosen.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
		// Keeps the shuffle position on the chosen track; an invalid index leaves orderPosition as
		// it was.
		if (order != null && currentIndex != -1) orderPosition = order.indexOf(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Matches with AudioItem.matches rather than equals and returns the first hit.
			if (items.get(i).matches(item)) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) return i;
		}
		return -1;
	}

	/**
	 * The same playlist: the same id, though maybe another copy of it.
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/**
	 * This very object.
	 */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/**
	 * Moves to the track that plays next under the shuffle and repeat modes. Returns false, leaving
	 * the current track as it is, at the end of the list with repeat off.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) return false;
		if (currentIndex == -1) {
			// With no current track, playback starts at the head of the shuffled order, or at
			// index 0, whatever the reason.
			setCurrentIndex(shuffleMode == ShuffleMode.SHUFFLE ? shuffledOrder().get(0) : 0);
			return true;
		}
		// The end of a track under ONE_TRACK keeps the same index so the track plays again; a
		// manual next still moves on.
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) return true;
		boolean wrap = repeatMode == RepeatMode.ALL_TRACKS;
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			List<Integer> shuffled = shuffledOrder();
			if (orderPosition + 1 < shuffled.size()) {
				orderPosition++;
			} else if (wrap) {
				// At the end of the order under ALL_TRACKS a new order is drawn. It begins with
				// the current track, so play resumes at position 1: with track 1 current, a new
				// order [1, 2, 0] plays track 2. A one-track list stays at position 0.
				order = null;
				orderPosition = 0;
				shuffled = shuffledOrder();
				if (shuffled.size() > 1) orderPosition = 1;
			} else {
				return false;
			}
			// Set directly rather than through setCurrentIndex, since orderPosition already points
			// at it.
			currentIndex = shuffled.get(orderPosition);
			return true;
		}
		// Sequential with 3 tracks: index 1 goes to 2, and index 2 goes to 0 under ALL_TRACKS;
		// otherwise the call returns false and keeps 2.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else if (wrap) {
			currentIndex = 0;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Moves back one track in the play order; from the first track only under ALL_TRACKS.
	 */
	public boolean previous() {
		if (items.isEmpty()) return false;
		boolean wrap = repeatMode == RepeatMode.ALL_TRACKS;
		// The shuffled order is followed only once a track is current; from no track, previous
		// takes the sequential path below.
		if (shuffleMode == ShuffleMode.SHUFFLE && currentIndex != -1) {
			List<Integer> shuffled = shuffledOrder();
			// From position 0, previous wraps to the last position of the same order under
			// ALL_TRACKS instead of drawing a new one.
			if (orderPosition > 0) orderPosition--;
			else if (wrap) orderPosition = shuffled.size() - 1;
			else return false;
			currentIndex = shuffled.get(orderPosition);
			return true;
		}
		// From no track, previous starts at the last track even with repeat off; from index 0 it
		// wraps only under ALL_TRACKS, so with 4 tracks index 0 goes to 3.
		if (currentIndex > 0) currentIndex--;
		else if (wrap || currentIndex == -1) currentIndex = items.size() - 1;
		else return false;
		return true;
	}

	/**
	 * The shuffled play order, made on first use with the current track first.
	 */
	private List<Integer> shuffledOrder() {
		// Rebuilt when missing or when its length no longer matches the track count.
		if (order == null || order.size() != items.size()) {
			prepare();
			order = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++) order.add(i);
			Collections.shuffle(order, random);
			// Moving the current track to the front makes orderPosition 0 point at it.
			if (currentIndex != -1) {
				order.remove(Integer.valueOf(currentIndex));
				order.add(0, currentIndex);
			}
			orderPosition = 0;
		}
		return order;
	}

	/**
	 * Builds a playlist from a station's four resource arrays, one entry per track. It runs on the
	 * playlist manager's worker thread, so another thread may cancel it.
	 */
	public static class PlaylistExpander {

		private enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		public String id;
		public String folder;
		public String author;
		public String imageUrl;
		public String description;
		public String category;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile so a cancel from another thread is seen by the expand loop and by build.
		 */
		private volatile ExpanderState state = ExpanderState.PENDING;

		/**
		 * An expander for the given screen; its class name is the default id.
		 */
		public PlaylistExpander(Context context) {
			// A screen passing itself gets its class name as the id.
			this.id = context.getClass().getName();
		}

		public PlaylistExpander(String id, String folder) {
			this.id = id;
			this.folder = folder;
		}

		/**
		 * Adds the tracks of the station's four resource arrays.
		 */
		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/**
		 * Adds one track per file, with the title, description and type at the same index; a
		 * track without a title takes its file's name. Stops early once cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			if (state == ExpanderState.PENDING) state = ExpanderState.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				// Missing titles and descriptions fall back. Types are indexed directly, so the
				// types array must be at least as long as files and name AudioItem.Type constants,
				// or this throws.
				String title = i < titles.length ? titles[i] : "";
				// A blank title takes the text after the last slash: "audio/show1.mp3" gives
				// "show1.mp3", and a name without a slash is used whole.
				if (TextUtils.isEmpty(title)) title = files[i].substring(files[i].lastIndexOf('/') + 1);
				items.add(new AudioItem(files[i], title, i < descriptions.length ? descriptions[i] : "",
						AudioItem.Type.valueOf(types[i])));
			}
			return this;
		}

		public Playlist build() {
			// The items are copied, so later expand calls do not change a playlist already built.
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = id;
			playlist.folder = folder;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.description = description;
			playlist.category = category;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// A cancelled expander stays CANCELLED but still returns the tracks added before the
			// cancel.
			if (!isCancelled()) state = ExpanderState.DONE;
			return playlist;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		public boolean isPending() {
			return state == ExpanderState.PENDING;
		}

		public boolean isRunning() {
			return state == ExpanderState.RUNNING;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files, with the time it was saved.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to stop a load. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded playlist was saved, in milliseconds. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; a missing one throws FileNotFoundException and one that is not a
		 * playlist leaves the loader failed and throws an IOException.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			String text;
			try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// The cancel flag is checked after each read, so a cancelled load stops early.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) bytes.write(buffer, 0, n);
				text = bytes.toString("UTF-8");
			} catch (IOException e) {
				// A cancelled load stays CANCELLED even if the read then fails; the exception is
				// rethrown either way.
				if (!isCancelled()) state = LoaderState.FAILED;
				throw e;
			}
			// A load cancelled during the read returns without parsing, so json and timestamp keep
			// their earlier values.
			if (isCancelled()) return;
			try {
				json = new JSONObject(text);
				// A file without a timestamp counts as not a playlist.
				timestamp = json.getLong("timestamp");
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		/**
		 * The playlist read by load, or null when nothing was read.
		 */
		public Playlist readPlaylist(Context context) {
			// Only a load that reached DONE has anything to read.
			if (json == null || state != LoaderState.DONE) return null;
			try {
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// uri and type are required; a missing title or description reads as an empty
					// string, while artist, album and year stay null when absent.
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
							track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				playlist = new Playlist(items);
				playlist.id = json.optString("id", null);
				playlist.folder = json.optString("folder", null);
				playlist.author = json.optString("author", null);
				playlist.imageUrl = json.optString("imageUrl", null);
				playlist.description = json.optString("description", null);
				playlist.category = json.optString("category", null);
				playlist.source = PlaylistSource.valueOf(json.getString("source"));
				playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// Goes through setCurrentIndex, so a saved index beyond the track list becomes -1.
				playlist.setCurrentIndex(json.getInt("currentIndex"));
				return playlist;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				return null;
			}
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					// org.json drops keys whose value is null, so an absent artist, album or year
					// is left out and reads back as null.
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("folder", playlist.folder).put("author", playlist.author)
						.put("imageUrl", playlist.imageUrl).put("description", playlist.description)
						.put("category", playlist.category).put("source", playlist.source.name())
						.put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("tracks", tracks);
				// Nothing is written until the whole object is built, so a JSONException leaves
				// the reopened file empty rather than half written.
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
