/*
 * Called when a track info lookup for an item ends: it removes dialog 3, fills the activity's
 * track-info fields from the item and the result, sets showingTrackInfo, and shows dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class Radio246075$16 implements TrackInfoTask.Callback {
	
	final Radio246075 radio;
	final AudioItem item;
	
	Radio246075$16(Radio246075 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onDone(AudioItem trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, so dialog 2 still shows
        // the item's title and description.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

}
