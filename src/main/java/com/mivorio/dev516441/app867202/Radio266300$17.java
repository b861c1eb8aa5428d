/*
 * Shows track info without a lookup, using only the captured item's title and description and
 * leaving artist, album, year and shoutcast blank. It clears the task and pending item, resets the
 * scroll offset, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class Radio266300$17 implements Runnable {
    final AudioItem audioItem;

    final Radio266300 radio;

    Radio266300$17(Radio266300 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
