/*
 * Fills the outer activity's track-info fields without any lookup result: only the title and
 * description come from the item, every other field is emptied, and then dialog 2 is shown.
 */
package com.mivorio.dev516441.app867202;

final class Radio266294$17 implements Runnable {
    final Radio266294 outer;
    final AudioItem item;

    Radio266294$17(final Radio266294 this$0, final AudioItem audioItem) {
        outer = this$0;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);//TODO magic
    }

}
