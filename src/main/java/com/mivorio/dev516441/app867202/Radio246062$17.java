/*
 * Shows the track-info dialog for one item without looked-up details: after removing dialog 3 and
 * clearing the pending state, only title and description come from the item and the other fields
 * are blanked.
 */
package com.mivorio.dev516441.app867202;

final class Radio246062$17 implements Runnable {

	final Radio246062 outer;
    final AudioItem item;

    Radio246062$17(Radio246062 outer, AudioItem item) {
        this.outer = outer;
    	this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingItem = null;
        outer.infoTask2 = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum  = "";
        outer.trackInfoYear   = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
