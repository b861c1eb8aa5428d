/*
 * Fills the outer object's track info fields from a lookup result and shows dialog 2 after
 * removing dialog 3. The title and description always come from the item, and a null result blanks
 * artist, album and year.
 */
package com.mivorio.dev516441.app867202;

final class Radio246083$16 implements TrackInfoTask.Callback
{
    final Radio246083 outer;
    final AudioItem item;

    Radio246083$16(Radio246083 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onDone(AudioItem trackInfo) {
        outer.removeDialog(3);
        // The list position is saved before the fields change and restored after updateNowPlaying.
        outer.saveListPosition();
        outer.trackInfoTitle = item.title;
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
        outer.updateNowPlaying();
        outer.showingTrackInfo = true;
        outer.restoreListPosition();
        outer.showDialog(2);
    }
}
