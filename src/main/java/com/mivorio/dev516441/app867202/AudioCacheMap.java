/*
 * Keeps the cache's per-URL entries in an access-ordered map, so the eldest entry is the least
 * recently used, and deletes that entry's file on eviction. Setters create the entry when it is
 * absent. Reads of an unknown URL get the shared empty item instead. The whole map goes to and
 * from a JSON file through write and read, and mergeFrom copies in another map's entries.
 */
package com.mivorio.dev516441.app867202;

import android.os.Environment;
import android.text.TextUtils;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index: a CacheItem per track URL, with the downloaded files in one directory.
 * It holds at most maxSize items; adding one more evicts the least recently used, deleting its
 * file.
 */
public class AudioCacheMap {

	public interface EvictionListener {
		void onEvicted(String fromUrl, String toPath, boolean deleted);
	}

	/** Stands for no map at all. */
	public static final AudioCacheMap Null = new AudioCacheMap(0, null);

	public EvictionListener evictionListener;
	public TrackInfoLoader.StatusListener statusListener;

	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int maxSize, EvictionListener evictionListener) {
		this.maxSize = maxSize;
		this.evictionListener = evictionListener;
		// The true argument orders entries by access, so get and put move an entry to the end and
		// the eldest is the least recently used.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// This runs after each put; with a limit of 2, adding a third URL evicts the one
				// used longest ago.
				if (size() <= AudioCacheMap.this.maxSize) return false;
				evict(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void evict(String url, CacheItem item) {
		// An entry without a file is still removed, but nothing is deleted and the listener is not
		// told.
		if (TextUtils.isEmpty(item.fileName)) return;
		File file = new File(getDirectory(), item.fileName);
		// A file that is already gone counts as deleted.
		boolean deleted = !file.exists() || file.delete();
		if (evictionListener != null) evictionListener.onEvicted(url, file.getPath(), deleted);
	}

	/**
	 * The app's own folder in external storage, which needs no permission.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev516441.app867202/files/audio").getPath();
	}

	/**
	 * Never returns the shared empty item, so setters only change the map's own entries. A new
	 * entry counts as a put and may evict another.
	 */
	private CacheItem itemFor(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	public synchronized boolean contains(String url) {
		// containsKey is not an access, so it leaves the order unchanged.
		return url != null && items.containsKey(url);
	}

	/**
	 * The item for url, or CacheItem.empty().
	 */
	public synchronized CacheItem getItem(String url) {
		// get counts as an access and moves the entry to the most recently used end.
		CacheItem item = url != null ? items.get(url) : null;
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String url) {
		return getItem(url).state;
	}

	public void setStatus(String url, CacheItem.CacheState state) {
		synchronized (this) {
			itemFor(url).state = state;
		}
		// The listener runs after the lock is released, so it is never called with the map locked.
		if (statusListener != null) statusListener.onStatusChanged(url, state);
	}

	public synchronized void setDownloaded(String url, boolean downloaded) {
		itemFor(url).available = downloaded;
	}

	public synchronized void setProgress(String url, int progress) {
		itemFor(url).progress = progress;
	}

	public void update(String url, int progress, CacheItem.CacheState state) {
		setProgress(url, progress);
		setStatus(url, state);
	}

	/**
	 * Records the file that holds url's download.
	 */
	public synchronized void setPath(String url, String path) {
		// Only the last path segment is kept; getCachedPath joins it back onto the directory.
		itemFor(url).fileName = new File(path).getName();
	}

	/**
	 * A new file in the directory for url's download: a hash of the URL and the URL's file name.
	 */
	public String createPath(String url) {
		// Integer.toHexString gives the hash's unsigned form; for example, a hash code of -1
		// becomes ffffffff.
		String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
		return new File(getDirectory(), name).getPath();
	}

	/**
	 * Whether url's download is recorded as done.
	 */
	public synchronized boolean hasCachedFile(String url) {
		CacheItem item = getItem(url);
		return item.available && !TextUtils.isEmpty(item.fileName);
	}

	/**
	 * The full path of the file recorded for a URL, or of a file name in the directory.
	 */
	public synchronized String getCachedPath(String urlOrFileName) {
		// A string that is not a known URL, or whose entry has no file name, is taken as a file
		// name itself.
		CacheItem item = items.get(urlOrFileName);
		return new File(getDirectory(), item != null && item.fileName != null ? item.fileName : urlOrFileName).getPath();
	}

	/**
	 * The name of the file recorded for url, or "".
	 */
	public synchronized String getFilePath(String url) {
		String name = getItem(url).fileName;
		return name != null ? name : "";
	}

	/**
	 * Takes in the other map's items; they win over this map's.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		// The copy is taken under the other map's lock and added under this one's, so the two
		// locks are never held together. putAll can evict this map's entries.
		synchronized (other) {
			copy = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	public synchronized void write(File file) throws IOException {
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				// A null fileName makes JSONObject.put drop the key, which read covers with
				// optString.
				json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
						.put("available", item.available).put("fileName", item.fileName)
						.put("progress", item.progress));
			}
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Adds the items saved in file; a missing file throws FileNotFoundException.
	 */
	public synchronized void read(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			JSONObject json = new JSONObject(DownloadUtils.readText(in));
			for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
				String url = urls.next();
				JSONObject saved = json.getJSONObject(url);
				CacheItem item = new CacheItem();
				// An unknown state name throws IllegalArgumentException, which ends the read as an
				// IOException; entries read before it stay in the map.
				item.state = CacheItem.CacheState.valueOf(saved.getString("state"));
				item.available = saved.getBoolean("available");
				item.fileName = saved.optString("fileName", null);
				item.progress = saved.optInt("progress");
				// Saved entries are added to what the map holds and replace the same URLs; past
				// maxSize they evict others.
				items.put(url, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
