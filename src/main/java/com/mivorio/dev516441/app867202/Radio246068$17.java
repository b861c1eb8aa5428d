/*
 * Shows dialog 2 with only the captured item's title and description, after closing dialog 3; the
 * artist, album, year and Shoutcast fields are cleared to empty strings, as in the null-result
 * path of Radio246068$16.
 */
package com.mivorio.dev516441.app867202;

final class Radio246068$17 implements Runnable {

    final Radio246068 this$0;
    final AudioItem val$item;

    Radio246068$17(Radio246068 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
