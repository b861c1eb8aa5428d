/*
 * Runnable that shows the track info dialog for one item without lookup data: it removes dialog 3,
 * takes the title and description from the item, clears the other fields and opens dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class Radio246067$17 implements Runnable {
    Radio246067$17(Radio246067 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }

	final Radio246067 radio;

	final AudioItem item;

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.saveListState();
		this.radio.restoreListScroll();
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
