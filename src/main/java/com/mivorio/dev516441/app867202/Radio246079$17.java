/*
 * Runnable that opens the track-info dialog for one item without looked-up details, doing the same
 * setup as the lookup callback's null-result path.
 */
package com.mivorio.dev516441.app867202;

final class Radio246079$17 implements Runnable {
  Radio246079$17(Radio246079 radio, com.mivorio.dev516441.app867202.AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.infoTask = null;
    radio.pendingTrackItem = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // Resetting the scroll offset to 0 keeps an earlier track's scroll position from carrying
    // over.
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

  final Radio246079 radio;
  final com.mivorio.dev516441.app867202.AudioItem item;
}
