/*
 * Handles a finished track-info lookup for one item: removes dialog 3, clears the pending item and
 * task, fills the outer activity's track-info fields from the result, or blanks artist, album and
 * year when it is null, then shows dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class Radio246062$16 implements TrackInfoTask.Callback {

    final Radio246062 outer;
    final AudioItem item;

    Radio246062$16(Radio246062 outer, AudioItem item) {
        this.outer = outer;
    	this.item = item;
    }

    @Override
    public final void onDone(final AudioItem trackInfo) {
        outer.removeDialog(3);
        outer.pendingItem = null;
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
        // The shoutcast field is always cleared and scrolling restarts at the top.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.infoTask2 = null;
        outer.showDialog(2);
    }

}
