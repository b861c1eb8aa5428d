/*
 * Track info callback that closes dialog 3, clears the pending task and item, and fills the track
 * info fields from the item and the result. It then opens dialog 2 with the scroll position reset
 * to 0.
 */
package com.mivorio.dev516441.app867202;

final class Radio246078$16
		implements TrackInfoTask.Callback
{
	final Radio246078 this$0;
	final AudioItem val$item;

	Radio246078$16(Radio246078 radio, AudioItem item)
	{
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void onDone(AudioItem trackInfo)
	{
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask= null;
		this.this$0.pendingTrackItem= null;
		this.this$0.trackInfoTitle= this.val$item.title;
		if (trackInfo!= null)
		{
			this.this$0.trackInfoArtist= trackInfo.artist;
			this.this$0.trackInfoAlbum= trackInfo.album;
			this.this$0.trackInfoYear= trackInfo.year;
		}
		else
		{
			// A null result still opens the dialog, with empty artist, album and year instead of
			// stale values.
			this.this$0.trackInfoArtist= "";
			this.this$0.trackInfoAlbum= "";
			this.this$0.trackInfoYear= "";
		}
		this.this$0.trackInfoShoutcast= "";
		this.this$0.trackInfoDescription= this.val$item.description;
		this.this$0.trackInfoScrollY= 0;
		this.this$0.showingTrackInfo= true;
		this.this$0.showDialog(2);
	}
}
