package com.mivorio.dev516441.app867202;

final class Radio266299$16 implements TrackInfoListener {
    final Radio266299 radio;
    
    final AudioItem item;

    Radio266299$16(Radio266299 radio266299, final AudioItem audioItem) {
        Radio266299 outer = radio266299;
        AudioItem audioItem2 = audioItem;
        this.radio = outer;
        this.item = audioItem2;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so only one of them is visible.
        this.radio.removeDialog(3);
        Radio266299.access$5200(this.radio);
        this.radio.trackInfoStation = this.item.title;
        Radio266299 radio266299 = this.radio;
        // With no track info, artist, title and album are set to empty, so values from an earlier
        // track never show.
        if (trackInfo != null) {
            radio266299.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoTitle = trackInfo.title;
            this.radio.trackInfoAlbum = trackInfo.album;
        } else {
            radio266299.trackInfoArtist = "";
            this.radio.trackInfoTitle = "";
            this.radio.trackInfoAlbum = "";
        }
        this.radio.trackInfoExtra = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio266299.access$5000(this.radio);
        // The flag is set only after every field has been assigned.
        this.radio.trackInfoChanged = true;
        Radio266299.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
