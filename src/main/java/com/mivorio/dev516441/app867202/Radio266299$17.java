/*
 * Opens the track-info dialog for one audio item with only its title and description, after
 * closing dialog 3.
 */
package com.mivorio.dev516441.app867202;

/**
 * Same updates as onDone with no track info, except that trackInfoItem is cleared before the
 * fields are assigned.
 */
final class Radio266299$17 implements Runnable {
    final Radio266299 radio;
    
    final AudioItem item;

    Radio266299$17(Radio266299 radio266299, final AudioItem audioItem) {
        Radio266299 outer = radio266299;
        AudioItem audioItem2 = audioItem;
        this.radio = outer;
        this.item = audioItem2;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dropping the loader reference and trackInfoItem here leaves no lookup state behind once
        // the dialog shows.
        this.radio.trackInfoLoader = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // The fields are all assigned before showDialog(2), so the dialog is built from this
        // item's values.
        this.radio.showDialog(2);
    }
}
