package com.mivorio.dev516441.app867202;

/**
 * Same updates as onTrackInfo with no track info, except that access$5400 runs before the fields
 * are assigned.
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
        Radio266299.access$5200(this.radio);
        Radio266299.access$5400(this.radio);
        this.radio.trackInfoStation = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoTitle = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoExtra = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio266299.access$5000(this.radio);
        this.radio.trackInfoChanged = true;
        // Dialog 2 is shown only after all fields are set and the flag is raised.
        this.radio.showDialog(2);
    }
}
