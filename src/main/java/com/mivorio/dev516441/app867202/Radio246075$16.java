package com.mivorio.dev516441.app867202;

final class Radio246075$16 implements TrackInfoListener {
	
	final Radio246075 radio;
	final AudioItem item;
	
	Radio246075$16(Radio246075 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is filled and shown.
        this.radio.removeDialog(3);
        Radio246075.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio246075.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio246075.access$5400(this.radio);
        this.radio.showDialog(2);
    }

}
