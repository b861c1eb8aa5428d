/*
 * Fills radio's track-info fields with the item's title and description, blanks artist, album,
 * year and shoutcast, refreshes the playback UI, and removes one dialog before showing another.
 */
package com.mivorio.dev516441.app867202;

final class Radio246065_ShowEmptyTrackInfoTask implements Runnable {
	final Radio246065 radio;
	final AudioItem item;

	Radio246065_ShowEmptyTrackInfoTask(Radio246065 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.saveListPosition();
		radio.restoreListPosition();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updatePlaybackUi();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
