/*
 * Handles the end of a track-info lookup for one audio item. It closes dialog 3 and fills the
 * activity's track-info fields from the result, or blanks them when there is none. Then it opens
 * dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class Radio266299$16 implements TrackInfoTask.Callback {
    final Radio266299 radio;
    
    final AudioItem item;

    Radio266299$16(Radio266299 radio266299, final AudioItem audioItem) {
        Radio266299 outer = radio266299;
        AudioItem audioItem2 = audioItem;
        this.radio = outer;
        this.item = audioItem2;
    }

    @Override
    public final void onDone(final AudioItem trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoLoader = null;
        this.radio.trackInfoTitle = this.item.title;
        Radio266299 radio266299 = this.radio;
        // With no track info, artist, year and album are set to empty, so values from an earlier
        // track never show.
        if (trackInfo != null) {
            radio266299.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoYear = trackInfo.year;
            this.radio.trackInfoAlbum = trackInfo.album;
        } else {
            radio266299.trackInfoArtist = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoAlbum = "";
        }
        // The shoutcast text is cleared in both cases, and the description always comes from the
        // item, not from the lookup result.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The stored scroll offset goes back to 0 for each newly shown track.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        // Every field is set before showDialog(2), so whatever builds that dialog reads the new
        // values.
        this.radio.showDialog(2);
    }
}
