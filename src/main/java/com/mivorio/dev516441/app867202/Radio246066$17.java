/*
 * Shows track info for one item without any lookup result: removes dialog 3, keeps only the item's
 * title and description, and blanks artist, album, year and the shoutcast field. It then refreshes
 * the playback UI and shows dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class Radio246066$17 implements Runnable {
	final Radio246066 radio;
	final AudioItem item;
	Radio246066$17(Radio246066 radio2, AudioItem audioItem) {
		this.radio = radio2;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.saveListState();
		this.radio.restoreScrollPosition();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updatePlaybackUi();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
