package com.mivorio.dev516441.app867202;

/**
 * Hands stream info for one item back to the activity. Only failures with status -1 or -3 set
 * lastBadUrl; other failures leave it unchanged.
 */
final class Radio246084$15 implements StreamInfoTask.DownloadCallback
{
	Radio246084$15(Radio246084 activity, AudioItem audioItem)
	{	outer = activity;
		item = audioItem;
	}
	
	/** DownloadCallback implementation to receive resulting ShoutcastInfo 
		object. **/
	@Override
	public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo)
	{	outer.showTrackInfo(item, shoutcastInfo);
	}
	
	/** Download failed. **/
	@Override
	public final void onDownloadStatus(String url, int statusCode)
	{	if ((statusCode == -3) || (statusCode == -1))
		{	// Remember this URL so it isn't retried.
			outer.lastBadUrl = url;
		}
	}
	
	final AudioItem item;
	final Radio246084 outer;
}
