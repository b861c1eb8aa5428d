/*
 * Runs when a track-info lookup finishes. It copies the item's title and description, plus any
 * returned artist, album and year, into the activity, clears the task, then swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class TrackInfoDisplayListener implements TrackInfoTask.Callback {

	final Radio246059 radio;
	final AudioItem item;
	
	TrackInfoDisplayListener(final Radio246059 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onDone(final AudioItem trackInfo) {
		radio.removeDialog(3);
		// The lookup is over, so nothing is pending any more.
		radio.pendingAudioItem = null;
		radio.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description; 
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoTask = null;
		radio.showDialog(2);
	}
	
}
