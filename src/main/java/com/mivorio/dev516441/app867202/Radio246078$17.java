/*
 * Runnable that sets the same state as the track info callback with empty artist, album, year and
 * Shoutcast text, using only the item's title and description, then opens dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class Radio246078$17
		implements Runnable
{
	final Radio246078 this$0;
	final AudioItem val$item;

	Radio246078$17(Radio246078 radio, AudioItem item)
	{
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask= null;
		this.this$0.pendingTrackItem= null;
		this.this$0.trackInfoTitle= this.val$item.title;
		this.this$0.trackInfoArtist= "";
		this.this$0.trackInfoAlbum= "";
		this.this$0.trackInfoYear= "";
		this.this$0.trackInfoShoutcast= "";
		this.this$0.trackInfoDescription= this.val$item.description;
		this.this$0.trackInfoScrollY= 0;
		this.this$0.showingTrackInfo= true;
		this.this$0.showDialog(2);
	}
}
