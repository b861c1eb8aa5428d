/*
 * Callback for a finished track info download: it closes dialog 3, clears the running task and
 * pending item, fills the activity's track info fields and then shows dialog 2. Downloaded artist,
 * album and year are used when present; a null result leaves them empty.
 */
package com.mivorio.dev516441.app867202;

/**
 * Shows the track info dialog with the downloaded track info
 */
final class Radio246053$16 implements TrackInfoTask.Callback
{
	final Radio246053 activity;
	final AudioItem item;

	Radio246053$16(Radio246053 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDone(AudioItem data)
	{
		activity.removeDialog(3);

		activity.trackInfoTask = null;

		activity.trackInfoTitle = item.title;

		if (data != null)
		{
			activity.trackInfoArtist = data.artist;
			activity.trackInfoAlbum = data.album;
			activity.trackInfoYear = data.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
