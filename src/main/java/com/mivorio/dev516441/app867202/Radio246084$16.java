/*
 * Handles the end of a track-info lookup. It fills the activity's track-info fields from the item
 * and the result, using blank artist, album and year when the result is null. It then refreshes
 * the now-playing UI and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev516441.app867202;

final class Radio246084$16 implements TrackInfoTask.Callback
{
	Radio246084$16(Radio246084 activity, AudioItem audioItem)
	{	outer = activity;
		item = audioItem;
	}
	
	/** Show track info. If no info, show defaults. **/
	@Override
	public final void onDone(AudioItem trackInfo)
	{	outer.removeDialog(3);
		outer.saveListPosition();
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
		// The Shoutcast field is always cleared here, whether or not a result came back.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateNowPlayingUi();
		outer.showingTrackInfo = true;
		outer.restoreListPosition();
		outer.showDialog(2);
	}
	
	final AudioItem item;
	final Radio246084 outer;
}
