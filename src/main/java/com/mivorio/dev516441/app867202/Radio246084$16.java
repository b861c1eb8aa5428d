package com.mivorio.dev516441.app867202;

/**
 * Fills the activity's track info fields for one item and shows dialog 2. Null track info gives
 * empty strings rather than nulls for artist, album and year.
 */
final class Radio246084$16 implements TrackInfoListener
{
	Radio246084$16(Radio246084 activity, AudioItem audioItem)
	{	outer = activity;
		item = audioItem;
	}
	
	/** Show track info. If no info, show defaults. **/
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{	outer.removeDialog(3);
		Radio246084.access$5200(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{	outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{	outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared so Shoutcast text from an earlier item is not shown.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio246084.access$5000(outer);
		outer.showingTrackInfo = true;
		Radio246084.access$5400(outer);
		outer.showDialog(2);
	}
	
	final AudioItem item;
	final Radio246084 outer;
}
