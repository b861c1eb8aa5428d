/*
 * Finishes a track-info lookup for one item: it closes dialog 3, clears the task and pending item,
 * fills the owner's track-info fields and shows dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class Radio246056$16 implements TrackInfoTask.Callback {
	final Radio246056 owner;
	final AudioItem item;

	 Radio246056$16(Radio246056 radio, AudioItem audioItem) {
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public void onDone(AudioItem info) {
		boolean hasInfo = info != null;
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if(hasInfo) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingTrackInfoItem = null;
		this.owner.showDialog(2);
	}
}
