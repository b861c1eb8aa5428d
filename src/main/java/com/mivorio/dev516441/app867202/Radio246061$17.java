package com.mivorio.dev516441.app867202;

final class Radio246061$17 implements Runnable {
    final Radio246061 radio;
    final AudioItem item;

    Radio246061$17(Radio246061 arg0, AudioItem item) {
    	radio = arg0;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3); // dismiss spinner that is displayed while acquiring track info
        radio.pendingTrackItem = null; // the lookup is over
		// Unlike the details listener, this sync runs before showingTrackInfo is set to true.
		radio.syncPlayerUi();   // update the player UI to reflect this state change
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast =  "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
