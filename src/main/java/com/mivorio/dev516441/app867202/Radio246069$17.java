package com.mivorio.dev516441.app867202;

final class Radio246069$17 implements Runnable {
	final Radio246069 radio;
	final AudioItem item;

	Radio246069$17(Radio246069 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio246069.clearTrackInfo(radio);
		// Unlike the listener path, the dialog is prepared before the fields are filled. Only the
		// title and description come from the item.
		Radio246069.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio246069.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
