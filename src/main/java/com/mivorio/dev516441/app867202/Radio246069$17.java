/*
 * Runnable that fills the radio's track-info fields from the item alone, blanking artist, album,
 * year and Shoutcast text, then swaps dialog 3 for dialog 2.
 */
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
		// Only the title and description come from the item.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
