/*
 * Runs when a track info task ends. It removes dialog 3 and drops the screen's references to the
 * task and its item. It then copies the item's title and description, plus any tags found, into
 * the screen's fields and shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev516441.app867202;

/**
 * Fills the radio's track info fields for one item and shows the dialog. When no track info came
 * back, the fields are cleared.
 */
final class Radio246077_TrackInfoLoadCallback implements TrackInfoTask.Callback {
	
	Radio246077_TrackInfoLoadCallback(Radio246077 radio, AudioItem item) {
		
		this.radio  = radio;
		this.item   = item;
	}
	
	@Override
	public final void onDone(AudioItem trackInfo) {
		
		radio.removeDialog(3);
		
		radio.trackInfoTask = null;
		radio.gettingTrackItem = null;
		
		// The title and description always come from the playlist item, never from the fetched
		// tags.
		radio.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum  = trackInfo.album; 
			radio.trackInfoYear   = trackInfo.year;
		}
		else {
			
			// Blanked so the dialog shows nothing left over from an earlier item.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum  = "";
			radio.trackInfoYear   = "";
		}
		radio.trackInfoShoutcast  = "";
		radio.trackInfoDescription = item.description;

		// Every field is set before this call, so the dialog shows this item's values.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	
	}
	
	final AudioItem item;

	final Radio246077 radio;


}
