/*
 * Fetches the status page on the AsyncTask background thread, parses it with ShoutcastInfo.parse,
 * and hands the result to one of its two callbacks on the main thread. On failure, fail records
 * the data and status in two fields that doInBackground writes and onPostExecute reads. That way a
 * DownloadCallback hears the status before it gets the empty result.
 */
package com.mivorio.dev516441.app867202;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast server's /7.html page. A bad answer gives
 * ShoutcastInfo.empty(), and a DownloadCallback is first told of it with its status code.
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

	/** The answer is not a status page; the data is the answer. */
	static final int STATUS_BAD_HTML = -1;
	/** The server could not be reached; the data is the reason. */
	static final int STATUS_UNREACHABLE = -2;
	/** The server answered with an HTTP error; the data is the answer. */
	static final int STATUS_HTTP_ERROR = -3;

	public interface Callback {
		void onDone(ShoutcastInfo info);
	}

	public interface DownloadCallback {
		void onInfoDownloaded(ShoutcastInfo info);

		void onDownloadStatus(String data, int status);
	}

	private final Callback callback;
	private final DownloadCallback downloadCallback;
	private String failedData;
	private int failedStatus;

	public StreamInfoTask(Callback callback) {
		this.callback = callback;
		this.downloadCallback = null;
	}

	public StreamInfoTask(DownloadCallback downloadCallback) {
		this.callback = null;
		this.downloadCallback = downloadCallback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		Uri stream = Uri.parse(uris[0]);
		HttpURLConnection connection = null;
		try {
			// Only the scheme and authority of the stream are kept, so any path on the stream's
			// URL is replaced by /7.html on the same host and port.
			connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int status = connection.getResponseCode();
			// An error body comes from the error stream, which can be null; no body reads as empty
			// text.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String answer = in != null ? DownloadUtils.readText(in) : "";
			// Any status other than 200, a redirect included, counts as an HTTP error; an empty
			// body is reported as "HTTP " followed by the code.
			if (status != HttpURLConnection.HTTP_OK) {
				return fail(answer.length() > 0 ? answer : "HTTP " + status, STATUS_HTTP_ERROR);
			}
			ShoutcastInfo info = ShoutcastInfo.parse(answer);
			return info != null ? info : fail(answer, STATUS_BAD_HTML);
		} catch (IOException e) {
			return fail(String.valueOf(e.getMessage()), STATUS_UNREACHABLE);
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * All the statuses are negative, so failedStatus stays 0 exactly when nothing failed.
	 */
	private ShoutcastInfo fail(String data, int status) {
		failedData = data;
		failedStatus = status;
		return ShoutcastInfo.empty();
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (downloadCallback != null) {
			if (failedStatus != 0) downloadCallback.onDownloadStatus(failedData, failedStatus);
			downloadCallback.onInfoDownloaded(info);
		} else {
			callback.onDone(info);
		}
	}
}
