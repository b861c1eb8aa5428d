/*
 * Runs when a track info task finishes. It fills Radio266288's track info fields from the clicked
 * item and the fetched tags, then shows dialog 2. Along the way it saves the screen's playlist
 * state, syncs the player UI and restores the dialog's scroll position.
 */
package com.mivorio.dev516441.app867202;

final class Radio266288_TrackInfoCallback implements TrackInfoTask.Callback {
    
    private final Radio266288 owner;
    private final AudioItem item;
    
    Radio266288_TrackInfoCallback(final Radio266288 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onDone(final AudioItem trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.savePlaylistState();
        // The title and description come from the item itself, whatever the tag lookup returned.
        owner.trackInfoTitle = item.title;
        // A null result gives empty fields, so no values from an earlier track remain.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.syncPlayerUi();
        owner.showingTrackInfo = true;
        owner.restoreScrollPosition();
        owner.showDialog(2);
    }
}
