/*
 * When the track info lookup ends, closes dialog 3, fills the activity's trackInfo fields and
 * opens dialog 2. Title and description always come from the captured item; artist, album and year
 * come from the result, or become empty strings when it is null. The Shoutcast field is always
 * cleared.
 */
package com.mivorio.dev516441.app867202;

final class Radio246068$16 implements TrackInfoTask.Callback {

    final Radio246068 this$0;
    final AudioItem val$item;

    Radio246068$16(Radio246068 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void onDone(AudioItem trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
