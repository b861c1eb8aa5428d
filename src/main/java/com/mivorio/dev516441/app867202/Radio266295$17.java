/*
 * Shows the track dialog for one AudioItem without lookup data: only title and description are
 * filled, and every other track field is blanked before dialog 2 replaces dialog 3.
 */
package com.mivorio.dev516441.app867202;

final class Radio266295$17 implements Runnable {
	final /* synthetic */ Radio266295 this$0;
	final AudioItem val$item;

	Radio266295$17(Radio266295 radio266295, AudioItem audioitem) {
		this$0 = radio266295;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
