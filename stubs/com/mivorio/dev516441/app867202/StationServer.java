package com.mivorio.dev516441.app867202;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio servers that the stations' remote tracks and live streams come from,
 * which can't be had here. A small HTTP server on this machine that serves:
 * <ul>
 * <li>/tracks/NAME: the file NAME of the folder's tracks/ directory;</li>
 * <li>/live: a live stream that plays the file in the folder's live/ directory round and round,
 * paced at its bitrate, to each listener from where the broadcast is now;</li>
 * <li>/7.html: the stream's status in the Shoutcast form "current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate, current song", from its real state.</li>
 * </ul>
 * The stations' URLs (res/values/station_server.xml) name its host and port.
 */
public final class StationServer {

	private static final int BITRATE_KBPS = 32;
	private static final int MAX_LISTENERS = 16;
	private static final int CHUNK_MILLIS = 250;

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File folder;
	private final long startMillis = System.currentTimeMillis();
	private final Map<InetAddress, Integer> listenersByAddress = new HashMap<InetAddress, Integer>();
	private int currentListeners;
	private int peakListeners;

	private StationServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/tracks/", this::serveTrack);
		server.createContext("/live", this::serveLive);
		server.createContext("/7.html", this::serveStatus);
		server.setExecutor(executor);
	}

	/**
	 * Starts serving the given folder on localhost at the port.
	 */
	public static StationServer start(File folder, int port) throws IOException {
		StationServer station = new StationServer(folder, port);
		station.server.start();
		return station;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private static String contentType(String name) {
		return name.endsWith(".ogg") ? "audio/ogg" : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
	}

	private void serveTrack(HttpExchange exchange) throws IOException {
		File file = new File(new File(folder, "tracks"), exchange.getRequestURI().getPath().substring("/tracks/".length()));
		if (!file.isFile() || !file.getParentFile().equals(new File(folder, "tracks"))) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	/**
	 * The file the stream plays, or null while the station has none: then it is offline.
	 */
	private File liveSource() {
		File[] files = new File(folder, "live").listFiles();
		return files != null && files.length > 0 ? files[0] : null;
	}

	private void serveLive(HttpExchange exchange) throws IOException {
		File source = liveSource();
		InetAddress address = exchange.getRemoteAddress().getAddress();
		if (source == null || !addListener(address)) {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
			return;
		}
		try (OutputStream out = exchange.getResponseBody()) {
			byte[] data = Files.readAllBytes(source.toPath());
			int bytesPerChunk = BITRATE_KBPS * 1000 / 8 * CHUNK_MILLIS / 1000;
			int position = (int) ((System.currentTimeMillis() - startMillis) * BITRATE_KBPS / 8 % data.length);
			exchange.getResponseHeaders().set("Content-Type", contentType(source.getName()));
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
			// Answers with an ordinary HTTP 200 status line and a chunked body, unlike a Shoutcast
			// v1 server, whose reply starts with an ICY 200 OK status line.
			exchange.sendResponseHeaders(200, 0);
			while (!Thread.currentThread().isInterrupted()) {
				for (int i = 0; i < bytesPerChunk; i++) {
					out.write(data[position]);
					position = (position + 1) % data.length;
				}
				out.flush();
				Thread.sleep(CHUNK_MILLIS);
			}
		} catch (IOException | InterruptedException e) {
			// The listener went away, or the server stops.
		} finally {
			removeListener(address);
			exchange.close();
		}
	}

	private synchronized boolean addListener(InetAddress address) {
		if (currentListeners >= MAX_LISTENERS) return false;
		currentListeners++;
		peakListeners = Math.max(peakListeners, currentListeners);
		Integer count = listenersByAddress.get(address);
		listenersByAddress.put(address, count == null ? 1 : count + 1);
		return true;
	}

	private synchronized void removeListener(InetAddress address) {
		currentListeners--;
		int count = listenersByAddress.get(address) - 1;
		if (count == 0) listenersByAddress.remove(address);
		else listenersByAddress.put(address, count);
	}

	private void serveStatus(HttpExchange exchange) throws IOException {
		File source = liveSource();
		String song = source != null ? source.getName().replaceFirst("\\.[^.]*$", "").replace('_', ' ') : "";
		String status;
		synchronized (this) {
			status = currentListeners + "," + (source != null ? 1 : 0) + "," + peakListeners + ","
					+ MAX_LISTENERS + "," + listenersByAddress.size() + "," + BITRATE_KBPS + "," + song;
		}
		byte[] body = ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
