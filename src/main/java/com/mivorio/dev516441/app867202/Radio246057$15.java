/*
 * Stream info download callback for one track: info that arrives is passed to the outer activity's
 * showTrackInfo, and for status codes -3 and -1 the returned HTML is kept in lastBadHtml.
 */
package com.mivorio.dev516441.app867202;

final class Radio246057$15 implements StreamInfoTask.DownloadCallback
{
	final Radio246057 outer;
	final AudioItem track;

	Radio246057$15 (Radio246057 radio, AudioItem item)
	{
		super ();
		this.outer = radio;
		this.track = item;
	}

	@Override
	public final void onInfoDownloaded (ShoutcastInfo info)
	{
		outer.showTrackInfo (track, info);
	}

	@Override
	public final void onDownloadStatus (String html, int code)
	{
		if ((code == -3) || (code == -1)) {
			outer.lastBadHtml = html;
		}

	}
}
