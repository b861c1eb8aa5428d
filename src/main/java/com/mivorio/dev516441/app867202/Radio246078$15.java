/*
 * Download callback for one audio item: it shows the received stream info for that item and keeps
 * the raw response when the error code is -3 or -1.
 */
package com.mivorio.dev516441.app867202;

final class Radio246078$15
		implements StreamInfoTask.DownloadCallback
{
	final Radio246078 this$0;
	final AudioItem val$item;

	Radio246078$15(Radio246078 radio, AudioItem item)
	{
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo info)
	{
		this.this$0.showTrackInfo(this.val$item, info);
	}

	@Override
	public final void onDownloadStatus(String response, int errorCode)
	{
		if ((errorCode == -3) || (errorCode == -1))
			this.this$0.lastBadHtml= response;
	}
}
