/*
 * Shows the track info dialog using only the item's title and description, with every other track
 * field blanked.
 */
package com.mivorio.dev516441.app867202;

final class Radio246083$17
    implements Runnable
{

    final Radio246083 outer;
    final AudioItem item;

    Radio246083$17(Radio246083 radio, AudioItem item)
    {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.saveListPosition();
        // Unlike the lookup callback, this restores the list position before updateNowPlaying
        // runs, not after.
        outer.restoreListPosition();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateNowPlaying();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
