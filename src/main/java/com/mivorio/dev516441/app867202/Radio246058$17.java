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
		this$0.shouldShowDisplayBox();
		// Here the ad is shown before the fields are filled.
		this$0.showUhfAd();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = ""; 
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.hideDisplayBox();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
