/*
 * Callback run when a TrackInfoTask finishes, filling the activity's track-info fields for one
 * item and showing the info dialog.
 */
package com.mivorio.dev516441.app867202;

final class Radio266297$16 implements TrackInfoTask.Callback {
    final Radio266297 radio;
    final AudioItem item;

    Radio266297$16(Radio266297 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onDone(AudioItem trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year and the item's
        // own title and description.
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
        radio.trackInfoDescription = item.description;
        // The flag is set before the dialog is shown.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
