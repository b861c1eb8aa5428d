/*
 * Shows the track-info dialog using only the item's own title and description, with the lookup
 * fields left empty.
 */
package com.mivorio.dev516441.app867202;

final class Radio266287$17 implements Runnable {
  final Radio266287 radio;
  final AudioItem item;

  Radio266287$17(Radio266287 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    // Unlike the callback class, this restores the scroll position right after saving it, before
    // updatePlayerUi runs.
    radio.saveScrollPosition();
    radio.restoreScrollPosition();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updatePlayerUi();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
