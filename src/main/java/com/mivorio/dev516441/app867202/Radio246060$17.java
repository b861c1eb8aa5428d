/*
 * Shows track info without a lookup result. It removes dialog 3, clears the pending item and task,
 * and shows dialog 2 with only the item's title and description filled in.
 */
package com.mivorio.dev516441.app867202;

final class Radio246060$17 implements Runnable {
	final Radio246060 radio;
	final AudioItem item;
	
	Radio246060$17(Radio246060 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.pendingTrackItem = null;

		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
