/*
 * Shows dialog 2 for the item with no lookup result: it closes dialog 3 and clears the task, keeps
 * only the item's title and description, and blanks the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev516441.app867202;

final class Radio246058$17 implements Runnable {
	final Radio246058 this$0;
	final AudioItem val$item;
	
	Radio246058$17(Radio246058 radio246058, AudioItem audioitem) {
		this$0 = radio246058;
		val$item = audioitem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		// Here the pending item is cleared before the fields are filled.
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = ""; 
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
