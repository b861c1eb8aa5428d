/*
 * Runnable that fills the owner's track-info fields from an AudioItem and opens the info dialog.
 */
package com.mivorio.dev516441.app867202;

final class ShowTrackInfoTask implements Runnable {
	
	private final Radio266288 owner;
	private final AudioItem item;
	
	ShowTrackInfoTask(final Radio266288 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.savePlaylistState();
		owner.restoreScrollPosition();
		owner.trackInfoTitle = item.title;
		// These fields are cleared to empty strings so that the dialog shows no leftover values
		// from an earlier track.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.syncPlayerUi();
		owner.showingTrackInfo = true;
		// The fields are set before showDialog, so the dialog reads the new values.
		owner.showDialog(2);
	}
}
