/*
 * Callback for a track-info lookup on one item: when it finishes, it removes dialog 3, clears the
 * pending task and item, copies the item's title and description plus the looked-up details into
 * the activity's track-info fields, and opens dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class Radio246079$16 implements TrackInfoTask.Callback {
  Radio246079$16(Radio246079 radio, com.mivorio.dev516441.app867202.AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onDone(com.mivorio.dev516441.app867202.AudioItem trackInfo) {
    radio.removeDialog(3);
    radio.infoTask = null;
    radio.pendingTrackItem = null;
    radio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings so no
    // earlier track's values are left in place.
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
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

  final Radio246079 radio;
  final com.mivorio.dev516441.app867202.AudioItem item;
}
