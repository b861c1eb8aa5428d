/*
 * Handles the end of a track info lookup. It removes dialog 3 and clears the pending item and the
 * task. It then fills the Radio246060 track-info fields from the item and the result, resets the
 * scroll and shows dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class Radio246060$16 implements TrackInfoTask.Callback {
	final Radio246060 radio;
	final AudioItem item;
	
	Radio246060$16(Radio246060 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDone(AudioItem trackInfo) {
		radio.removeDialog(3);

		radio.pendingTrackItem = null;

		radio.trackInfoTitle = item.title;
		// When the result is null, artist, album and year are set blank, but the title and
		// description still come from the item.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
	
		radio.trackInfoScrollY = 0;
	
		radio.showingTrackInfo = true;

		radio.trackInfoTask = null;
	
		radio.showDialog(2);
	}
}
