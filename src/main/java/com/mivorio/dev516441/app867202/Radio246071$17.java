/*
 * Shows track info for one AudioItem without any lookup. It fills the fields the same way as the
 * null-result case of the lookup callback: title and description come from the item, everything
 * else is empty.
 */
package com.mivorio.dev516441.app867202;

final class Radio246071$17 implements Runnable {
	final Radio246071 this$0;

	final AudioItem val$item;

	Radio246071$17(Radio246071 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
