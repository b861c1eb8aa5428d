/*
 * When TrackInfoTask finishes for one item, removes dialog 3 and fills the activity's track-info
 * fields from the result plus the item's own title and description. It then refreshes the playback
 * UI, restores the scroll position and shows dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class Radio246066$16 implements TrackInfoTask.Callback {
	final Radio246066 radio;
	final AudioItem item;
	Radio246066$16(Radio246066 radio2, AudioItem audioItem) {
		this.radio = radio2;
		this.item = audioItem;
	}

	@Override
	public final void onDone(AudioItem trackInfo) {
		radio.removeDialog(3);
		radio.saveListState();
		radio.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.updatePlaybackUi();
		radio.showingTrackInfo = true;
		radio.restoreScrollPosition();
		radio.showDialog(2);
	}
}
