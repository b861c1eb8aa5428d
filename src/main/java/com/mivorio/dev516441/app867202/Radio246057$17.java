package com.mivorio.dev516441.app867202;

final class Radio246057$17 implements Runnable
{
	final Radio246057 outer;
	final AudioItem track;


	Radio246057$17 (Radio246057 radio, AudioItem item)
	{
		super ();
		outer = radio;
		this.track = item;
	}

	@Override
	public final void run ()
	{
		outer.removeDialog (3);
		outer.metadataTask = null;
		// Unlike Radio246057$16, the pending item is cleared before the fields are filled.
		// Only title and description are set.
		outer.pendingItem = null;
		outer.trackInfoTitle = this.track.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.track.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog (2);
	}
}
