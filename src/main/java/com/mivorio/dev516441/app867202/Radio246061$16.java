/*
 * Finishes a track info lookup on the radio screen by removing dialog 3, clearing the pending
 * item, filling the track info fields and showing dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class Radio246061$16 implements TrackInfoTask.Callback {
    final Radio246061 radio;
	final AudioItem item;

	Radio246061$16(Radio246061 radio, AudioItem item) {
    	this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDone(AudioItem result) {
        radio.removeDialog(3);
		radio.pendingTrackItem = null;
		// The title and description always come from the item that was looked up; only artist,
		// album and year come from the result, and a null result blanks them.
		radio.trackInfoTitle = item.title;
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist =  "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.syncPlayerUi();
        radio.showDialog(2);
	}
}
