package com.mivorio.dev516441.app867202;

final class Radio246062$16 implements TrackInfoListener {

    final Radio246062 outer;
    final AudioItem item;

    Radio246062$16(Radio246062 outer, AudioItem item) {
        this.outer = outer;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown for this item.
        outer.removeDialog(3);
        Radio246062.access$5200(outer);
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum  = trackInfo.album;
            outer.trackInfoYear   = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum  = "";
            outer.trackInfoYear   = "";
        }
        // The Shoutcast field is always cleared on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // All fields are filled before showDialog(2), so the dialog reads this item's values.
        Radio246062.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio246062.access$5400(outer);
        outer.showDialog(2);
    }

}
