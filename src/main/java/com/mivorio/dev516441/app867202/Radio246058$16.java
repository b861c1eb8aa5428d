/*
 * Completes a track-info lookup for one item: it closes dialog 3, clears the task, takes the
 * artist, album and year from the result or blanks them when the result is null, then shows dialog
 * 2 scrolled to the top.
 */
package com.mivorio.dev516441.app867202;

final class Radio246058$16 implements TrackInfoTask.Callback {
	final Radio246058 this$0;
	final AudioItem val$item;
	
	Radio246058$16(Radio246058 radio246058, AudioItem audioitem) {
		this$0 = radio246058;
		val$item = audioitem;
	}
	
	@Override
	public final void onDone(AudioItem trackinfo)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$item.title;
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// On this path the shoutcast field is always empty, and the title and description always
		// come from the item, not from the result.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		// Set before showDialog(2), which runs last after the scroll position is reset.
		this$0.showingTrackInfo = true;
		this$0.pendingTrackItem = null;
		this$0.showDialog(2);
	}
}
