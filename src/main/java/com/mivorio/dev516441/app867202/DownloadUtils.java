/*
 * Opens an HTTP connection that has already answered 2xx, lets the caller reject it by media type,
 * and then either reads its body as text or streams it to disk. download writes into the target's
 * name plus ".part" and renames that file only once the whole body has arrived. The
 * DownloadCallback is told the length first, then the running byte count after every read, and its
 * answer can stop the copy.
 */
package com.mivorio.dev516441.app867202;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP downloads for FileDownloader: opening a connection, checking its content type, and copying
 * its body to a file while reporting progress.
 */
final class DownloadUtils {

	/**
	 * Told the total size first, then the bytes read so far after each read; returning true from
	 * reportProgress stops the download.
	 */
	interface DownloadCallback {
		int getBufferSize();

		void setTotalBytes(long totalBytes);

		boolean reportProgress(long progressBytes);
	}

	private DownloadUtils() {
	}

	/**
	 * Connects and checks the answer; one that is not 2xx throws an IOException naming the status.
	 */
	static HttpURLConnection openConnection(String spec, String acceptHeader, String userAgent,
			int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
		// URL.openConnection returns an HttpURLConnection for http and https addresses; any other
		// scheme fails this cast.
		HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
		connection.setConnectTimeout(connectTimeoutMillis);
		connection.setReadTimeout(readTimeoutMillis);
		connection.setInstanceFollowRedirects(true);
		if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
		if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
		// getResponseCode sends the request, so the timeouts and headers above must be set before
		// it.
		int status = connection.getResponseCode();
		if (status < 200 || status >= 300) {
			connection.disconnect();
			throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
		}
		return connection;
	}

	/**
	 * True when the answer's media type, without its parameters, is one of the given ones.
	 */
	static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
		String contentType = connection.getContentType();
		// A reply without a Content-Type header is never rejected.
		if (contentType == null) return false;
		// Parameters after the first semicolon are dropped, so "audio/mpeg; charset=UTF-8" becomes
		// "audio/mpeg" and is then matched ignoring case.
		String mimeType = contentType.split(";")[0].trim();
		for (String unacceptable : mimeTypes) {
			if (unacceptable.equalsIgnoreCase(mimeType)) return true;
		}
		return false;
	}

	/**
	 * Reads the stream to its end as UTF-8 text, and closes it.
	 */
	static String readText(InputStream in) throws IOException {
		try (InputStream body = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = body.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
			return bytes.toString("UTF-8");
		}
	}

	/**
	 * Copies the body to a partial file beside the target and renames it when complete; a
	 * cancelled copy is deleted and the target left as it was.
	 */
	static void download(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
		// The total is -1 when the server sends no length.
		callback.setTotalBytes(connection.getContentLengthLong());
		File partial = new File(file.getPath() + ".part");
		boolean cancelled = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
			byte[] buffer = new byte[callback.getBufferSize()];
			long total = 0;
			// The cancel flag is checked before each read, so a callback that answers true stops
			// the copy after the block it was just told about has been written.
			for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
				total += n;
				cancelled = callback.reportProgress(total);
			}
		} finally {
			// Runs once both streams are closed, whether the copy finished, was cancelled or
			// threw.
			connection.disconnect();
		}
		if (cancelled) {
			partial.delete();
		} else if (!partial.renameTo(file)) {
			// A failed rename removes the partial file before throwing, so the target keeps
			// whatever it held before.
			partial.delete();
			throw new IOException("Unable to write " + file);
		}
	}
}
