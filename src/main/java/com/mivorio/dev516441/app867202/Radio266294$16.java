/*
 * When the track lookup finishes, removes dialog 3 and copies the item's title and description
 * into the outer activity. If the lookup returned an item, its artist, album and year are copied
 * too, and then dialog 2 is shown.
 */
package com.mivorio.dev516441.app867202;

final class Radio266294$16 implements TrackInfoTask.Callback {
    final Radio266294 outer;
    final AudioItem item;

    Radio266294$16(final Radio266294 this$0, final AudioItem audioItem) {
        outer = this$0;
        item = audioItem;
    }

    @Override
    public final void onDone(final AudioItem trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings, so values from an earlier
        // track don't remain.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);//TODO magic
    }

}
