/*
 * Track-info callback that fills the radio's track-info fields from the item and the returned
 * info, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class Radio246069$16 implements TrackInfoTask.Callback {
	final Radio246069 radio;
	final AudioItem item;

	Radio246069$16(Radio246069 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onDone(AudioItem info) {
		radio.removeDialog(3);
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			// With no info the fields are blanked, so values from an earlier track are not shown.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
