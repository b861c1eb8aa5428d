package com.mivorio.dev516441.app867202;

final class Radio246065_TrackInfoCallback implements TrackInfoListener {
	final Radio246065 radio;
	final AudioItem item;

	Radio246065_TrackInfoCallback(Radio246065 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio246065.access$5200(radio);
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio246065.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio246065.access$5400(radio);
		radio.showDialog(2);
	}
}
