/*
 * Closes dialog 3 and opens dialog 2 for the item, showing its title and description and blanking
 * the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev516441.app867202;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio246076 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio246076 r, AudioItem a) {
        this.outer = r;
        this.item = a;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The pending task and item are cleared so the outer object no longer treats a lookup as
        // in progress.
        outer.currentTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
