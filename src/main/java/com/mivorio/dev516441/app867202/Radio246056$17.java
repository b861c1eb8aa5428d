package com.mivorio.dev516441.app867202;

/**
 * Gives the same result as a null TrackInfo in Radio246056$16, except that the pending item is
 * cleared before the fields are filled.
 */
final class Radio246056$17 implements Runnable {
	final Radio246056 owner;
	final AudioItem item;

	 Radio246056$17(Radio246056 radio, AudioItem audioItem) {
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
