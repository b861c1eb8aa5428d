/*
 * Shows track info built from the item alone: it removes dialog 3, clears the radio's pending
 * track-info task and item, fills the title and description from the item, blanks the other
 * fields, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class TrackInfoReadyRunnable implements Runnable {
	
	TrackInfoReadyRunnable(Radio246077 radio, AudioItem item) {
		
		this.radio = radio;
		this.item  = item;
	}
	
	@Override
	public final void run() {
		
		radio.removeDialog(3);							
		
		radio.trackInfoTask = null;
		radio.gettingTrackItem = null;
		
		radio.trackInfoTitle       = item.title;
		radio.trackInfoArtist      = "";
		radio.trackInfoAlbum       = "";
		radio.trackInfoYear        = "";

		radio.trackInfoShoutcast   = "";
		
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);

	}
	
	final AudioItem item;

	final Radio246077 radio;


}
