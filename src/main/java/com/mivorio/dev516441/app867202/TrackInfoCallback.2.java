package com.mivorio.dev516441.app867202;

final class TrackInfoCallback implements CallbackTrackInfo {
    
    private final Radio266288 owner;
    private final AudioItem item;
    
    TrackInfoCallback(final Radio266288 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Radio266288.access$5200(owner);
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
        Radio266288.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio266288.access$5400(owner);
        owner.showDialog(2);
    }
}
