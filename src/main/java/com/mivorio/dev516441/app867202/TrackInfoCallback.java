/*
 * When a track lookup finishes, closes dialog 3 and opens dialog 2 with the item's title and
 * description plus the artist, album and year from the result. A null result leaves those three
 * fields empty. Shoutcast text is always cleared, and the scroll position is reset to the top.
 */
package com.mivorio.dev516441.app867202;

final class TrackInfoCallback implements TrackInfoTask.Callback {
    final Radio246076 outer;
    final AudioItem item;

    TrackInfoCallback(Radio246076 r, AudioItem a) {
        this.outer = r;
        this.item = a;
    }

    @Override
    public final void onDone(AudioItem trackAddress) {
        String trackInfoArtist;
        String trackInfoAlbum;
        String trackInfoYear;
        outer.removeDialog(3);
        outer.currentTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, so the user sees the title and description even
        // when no details were found.
        if (trackAddress != null) {
            trackInfoArtist = trackAddress.artist;
            trackInfoAlbum = trackAddress.album;
            trackInfoYear = trackAddress.year;
        } else {
            trackInfoYear = "";
            trackInfoAlbum = "";
            trackInfoArtist = "";
        }
        outer.trackInfoArtist = trackInfoArtist;
        outer.trackInfoAlbum = trackInfoAlbum;
        outer.trackInfoYear = trackInfoYear;
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
