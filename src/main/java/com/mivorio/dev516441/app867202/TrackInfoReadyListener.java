/*
 * TrackInfoTask callback that fills the activity's track-info fields when a lookup finishes. Title
 * and description come from the item it was built with; artist, album and year come from the
 * result.
 */
package com.mivorio.dev516441.app867202;

final class TrackInfoReadyListener implements TrackInfoTask.Callback {

    private final AudioItem item;
    final Radio246063 this$0;

    TrackInfoReadyListener(final Radio246063 audioplayeractivity, final AudioItem audioitem)
    {
        this$0 = audioplayeractivity;
        item = audioitem;
    }


    @Override
    public final void onDone(final AudioItem trackinfo)
    {
        this$0.removeDialog(3);
        this$0.saveListState();
        this$0.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // Fields are filled before syncPlayerUi and showDialog, so both see the new values.
        this$0.syncPlayerUi();
        this$0.showingTrackInfo = true;
        this$0.restoreListScroll();
        this$0.showDialog(2);
    }
}
