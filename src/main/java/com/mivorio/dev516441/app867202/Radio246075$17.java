/*
 * Shows the item's title and description with all other track-info fields blank, replacing dialog
 * 3 with dialog 2, like the callback above does when the result is null.
 */
package com.mivorio.dev516441.app867202;

final class Radio246075$17 implements Runnable {
	
	final Radio246075 radio;
	final AudioItem item;

    Radio246075$17(Radio246075 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

}
