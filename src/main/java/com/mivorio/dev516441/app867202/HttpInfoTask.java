/*
 * Sends an HTTP request for the first uri only to check that the server answers 2xx, then has
 * MediaMetadataRetriever read the track's tags from that address. The result, or null on any
 * failure, goes to the callback on the main thread.
 */
package com.mivorio.dev516441.app867202;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Reads a remote track's tags over HTTP, once its server has answered that it has the track.
 */
public class HttpInfoTask extends TrackInfoTask<String, AudioItem> {

	private final Callback callback;

	public HttpInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioItem doInBackground(String... uris) {
		String uri = uris[0];
		try {
			// The connection serves only as a status check; a non-2xx answer or a timeout after 15
			// seconds returns null before the retriever is created.
			HttpURLConnection connection = DownloadUtils.openConnection(uri, "audio/*", null, 15000, 15000);
			connection.disconnect();
		} catch (IOException e) {
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uri, new HashMap<String, String>());
			return readTags(retriever, uri, AudioItem.Type.STREAM);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException | RuntimeException e) {
				// Nothing is left to read from it.
			}
		}
	}

	@Override
	protected void onPostExecute(AudioItem result) {
		callback.onDone(result);
	}
}
