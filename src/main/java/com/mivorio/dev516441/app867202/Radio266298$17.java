/*
 * Shows track info for one audio item without lookup results: it removes dialog 3 and the task
 * reference, fills only title and description, leaves the other fields empty, resets the scroll
 * and opens dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class Radio266298$17
    implements Runnable {

    Radio266298$17(Radio266298 radio, AudioItem audioItem) {
        this.outer$0 = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer$0.removeDialog(3);
        outer$0.trackInfoTask = null;
        outer$0.pendingTrackItem = null;
        outer$0.trackInfoTitle = item.title;
        outer$0.trackInfoArtist = "";
        outer$0.trackInfoAlbum = "";
        outer$0.trackInfoYear = "";
        outer$0.trackInfoShoutcast = "";
        outer$0.trackInfoDescription = item.description;
        outer$0.trackInfoScrollY = 0;
        outer$0.showingTrackInfo = true;
        outer$0.showDialog(2);
    }

    final Radio266298 outer$0;
    final AudioItem item;
}
