/*
 * Callback for a track info lookup on one audio item: it removes dialog 3, fills the activity's
 * track info fields from the result and the item, and then opens dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class Radio246067$16 implements TrackInfoTask.Callback {
    Radio246067$16(Radio246067 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }
	final Radio246067 radio;
	final AudioItem item;
	@Override
	public final void onDone(AudioItem trackinfo) {

		this.radio.removeDialog(3);
		this.radio.saveListState();
		this.radio.trackInfoTitle = this.item.title;
		// A null result sets artist, album and year to empty strings, so values from an earlier
		// track are not kept; the Shoutcast field is cleared in both cases.
		if (trackinfo != null) {
			this.radio.trackInfoArtist = trackinfo.artist;
			this.radio.trackInfoAlbum = trackinfo.album;
			this.radio.trackInfoYear = trackinfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updatePlaybackUi();
		this.radio.showingTrackInfo = true;
		this.radio.restoreListScroll();
		this.radio.showDialog(2);
	}
}
