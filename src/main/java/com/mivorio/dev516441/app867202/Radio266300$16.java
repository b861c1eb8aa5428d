/*
 * Receives the TrackInfoTask result for one audio item. It fills the track-info fields on the
 * radio from the lookup, or blanks them when the result is null, clears the task and pending item,
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class Radio266300$16 implements TrackInfoTask.Callback {
    final AudioItem audioItem;

    final Radio266300 radio;

    Radio266300$16(Radio266300 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDone(AudioItem trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = audioItem.title;
        // Title and description always come from the captured item. Only artist, album and year
        // depend on the lookup.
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
        // The scroll offset is reset before showDialog, so the dialog opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackInfoItem = null;
        radio.showDialog(2);
    }
}
