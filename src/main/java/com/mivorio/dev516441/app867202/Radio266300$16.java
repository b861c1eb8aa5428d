package com.mivorio.dev516441.app867202;

final class Radio266300$16 implements TrackInfoListener {
    final AudioItem audioItem;

    final Radio266300 radio;

    Radio266300$16(Radio266300 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.closeTrackInfo();
        radio.trackInfoTitle = audioItem.title;
        // A null result blanks artist, album and year, so values from an earlier track never show.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        // The text is set before showDialog, so the dialog shows the current fields.
        radio.setTrackInfoText();
        radio.showingTrackInfo = true;
        radio.showTimer();
        radio.showDialog(2);
    }
}
