/*
 * Shows the track-info dialog for one item with only its title and description, leaving artist,
 * album, year and stream fields empty.
 */
package com.mivorio.dev516441.app867202;

final class Radio266297$17 implements Runnable {
    final Radio266297 radio;
    final AudioItem item;

    Radio266297$17(Radio266297 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the track-info fields are filled and dialog 2 is shown.
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
