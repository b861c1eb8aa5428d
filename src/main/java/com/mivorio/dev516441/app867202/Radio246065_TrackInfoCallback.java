/*
 * Fills radio's track-info fields from the item's title and description plus artist, album and
 * year from info, using empty strings for those three when info is null; then it refreshes the UI
 * and shows a dialog.
 */
package com.mivorio.dev516441.app867202;

final class Radio246065_TrackInfoCallback implements TrackInfoTask.Callback {
	final Radio246065 radio;
	final AudioItem item;

	Radio246065_TrackInfoCallback(Radio246065 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDone(AudioItem info) {
		radio.removeDialog(3);
		radio.saveListPosition();
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updatePlaybackUi();
		radio.showingTrackInfo = true;
		// Runs after the UI update, whereas the empty-info task restores the position straight
		// after saving it.
		radio.restoreListPosition();
		radio.showDialog(2);
	}
}
