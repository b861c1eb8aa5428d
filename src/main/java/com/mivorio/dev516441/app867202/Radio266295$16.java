/*
 * Fills the track fields of a Radio266295 from a TrackInfoTask result for one AudioItem, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class Radio266295$16 implements TrackInfoTask.Callback {
	final /* synthetic */ Radio266295 this$0;
	final AudioItem val$item;

	Radio266295$16(Radio266295 radio266295, AudioItem audioitem) {
		this$0 = radio266295;
		val$item = audioitem;
	}

	@Override
	public final void onDone(AudioItem trackinfo) {
		this$0.removeDialog(3);
		this$0.trackTitle = val$item.title;
		// Title and description always come from the item. A null result blanks artist, album and
		// year so that values from an earlier track are not shown.
		if (trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
