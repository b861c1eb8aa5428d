/*
 * Shows the track info dialog for an item without downloaded details: it closes dialog 3, clears
 * the task and pending item, takes the title and description from the item, empties the other
 * fields, then shows dialog 2.
 */
package com.mivorio.dev516441.app867202;

/**
 * Shows the track info dialog with only the item's own title and description
 */
final class Radio246053$17 implements Runnable
{
	final Radio246053 activity;
	final AudioItem item;

	Radio246053$17(Radio246053 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);

		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
