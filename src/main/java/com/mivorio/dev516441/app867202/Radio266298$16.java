/*
 * Track info callback bound to one audio item: when the lookup finishes it removes dialog 3 and
 * the task reference, fills the outer screen's track info fields from the result, or blanks
 * artist, album and year when the result is null, then shows dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class Radio266298$16 implements TrackInfoTask.Callback {

    Radio266298$16(Radio266298 radio, AudioItem audioItem) {
        this.outer$0 = radio;
        this.item = audioItem;
    }

    @Override
    public final void onDone(AudioItem trackInfo) {
        outer$0.removeDialog(3);
        outer$0.trackInfoTask = null;
        outer$0.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer$0.trackInfoArtist = trackInfo.artist;
            outer$0.trackInfoAlbum = trackInfo.album;
            outer$0.trackInfoYear = trackInfo.year;
        } else {
            outer$0.trackInfoArtist = "";
            outer$0.trackInfoAlbum = "";
            outer$0.trackInfoYear = "";
        }
        outer$0.trackInfoShoutcast = "";
        outer$0.trackInfoDescription = item.description;
        // Reset so the dialog opens scrolled to the top.
        outer$0.trackInfoScrollY = 0;
        outer$0.showingTrackInfo = true;
        outer$0.pendingTrackItem = null;
        outer$0.showDialog(2);
    }

    final Radio266298 outer$0;
    final AudioItem item;
}
