package com.mivorio.dev516441.app867202;

final class Radio246079$16 implements TrackInfoListener {
  Radio246079$16(Radio246079 radio, com.mivorio.dev516441.app867202.AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void a(com.mivorio.dev516441.app867202.TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.resetTrackInfo();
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
    radio.refreshTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
  }

  final Radio246079 radio;
  final com.mivorio.dev516441.app867202.AudioItem item;
}
