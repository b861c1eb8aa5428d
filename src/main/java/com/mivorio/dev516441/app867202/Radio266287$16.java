package com.mivorio.dev516441.app867202;

/**
 * Fills the activity's track-info fields from the looked-up AudioItem, or blanks them when the
 * result is null, then shows dialog 2.
 */
final class Radio266287$16 implements TrackInfoTask.Callback {
  final Radio266287 radio;
  final AudioItem item;

  Radio266287$16(Radio266287 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onDone(AudioItem trackInfo) {
    // The scroll position is saved before updatePlayerUi and restored after it, so refreshing the
    // player UI does not move the view.
    radio.removeDialog(3);
    radio.saveScrollPosition();
    radio.trackInfoTitle = item.title;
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
    radio.updatePlayerUi();
    radio.showingTrackInfo = true;
    radio.restoreScrollPosition();
    radio.showDialog(2);
  }
}
