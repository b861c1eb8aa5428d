/*
 * Turns the comma-separated text of a Shoutcast status page into numeric fields and a song title.
 * parse gives a fresh object or null, and one shared all-zero instance with an empty title stands
 * for no information.
 */
package com.mivorio.dev516441.app867202;

/**
 * A live stream's status as its Shoutcast server tells it in its /7.html page: "current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate, current song".
 */
public class ShoutcastInfo {

	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int currentListeners;
	/** 1 while the stream is on the air, 0 while it is not. */
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	/** In kbit/s. */
	public int bitrate;
	private String songTitle = "";

	/**
	 * The shared info that stands for none.
	 */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads a status page, or returns null when it is not one.
	 */
	static ShoutcastInfo parse(String html) {
		// Tags are stripped, and the split stops at seven parts so commas stay in the title:
		// "3,1,9,100,5,128,A, B" gives the title "A, B".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 6) return null;
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// With only six fields, the title stays empty.
		if (fields.length == 7) info.songTitle = fields[6].trim();
		return info;
	}
}
