package com.mivorio.dev516441.app867202;

final class TrackInfoDisplayListener implements TrackInfoListener {

	final Radio246059 radio;
	final AudioItem item;
	
	TrackInfoDisplayListener(final Radio246059 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * A null trackInfo blanks artist, album and year. Title and description always come from the
	 * item.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		// Reset runs first so the fields assigned below are not wiped.
		radio.resetTrackInfo();
		radio.trackTitle = item.title;
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description; 
		Radio246059.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio246059.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
	
}
