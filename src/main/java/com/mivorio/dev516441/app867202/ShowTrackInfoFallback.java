/*
 * Runnable that fills the activity's track-info fields from the AudioItem alone. Artist, album,
 * year and shoutcast are blanked. It then restores the list scroll, syncs the player UI and
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class ShowTrackInfoFallback implements Runnable {

    private final AudioItem item;
    final Radio246063 this$0;

    ShowTrackInfoFallback(final Radio246063 audioplayeractivity, final AudioItem audioitem)
    {
        this$0 = audioplayeractivity;
        item = audioitem;
    }


    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.saveListState();
        this$0.restoreListScroll();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.syncPlayerUi();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
