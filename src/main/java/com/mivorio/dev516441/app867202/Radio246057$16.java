/*
 * Finishing callback for a track info lookup: it removes dialog 3, clears the running task and
 * fills the outer track info fields from the track and the result. When the result is null,
 * artist, album and year are empty strings. It then shows dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class Radio246057$16 implements TrackInfoTask.Callback
{
	final Radio246057 outer;
	final AudioItem track;

	Radio246057$16 (Radio246057 radio, AudioItem item)
	{
		super ();
		outer = radio;
		this.track = item;
	}

	@Override
	public final void onDone (AudioItem info)
	{
		outer.removeDialog (3);
		outer.metadataTask = null;
		outer.trackInfoTitle = this.track.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.track.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// The fields are filled before the dialog is shown, so it shows them.
		outer.pendingItem = null;
		outer.showDialog (2);
	}
}
