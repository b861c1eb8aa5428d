/*
 * Fills the activity's track-info fields from the AudioItem alone, setting artist, album, year and
 * the stream field to empty strings. It clears the pending item and the lookup task, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class ShowEmptyTrackInfoRunnable implements Runnable {

	final Radio246059 radio;
	final AudioItem item;
	
	ShowEmptyTrackInfoRunnable(final Radio246059 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingAudioItem = null;
		radio.trackInfoTask = null;
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
