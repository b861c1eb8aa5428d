/*
 * Callback for one stream-info download: it passes the downloaded ShoutcastInfo and the item to
 * showTrackInfo, and when the status code is -1 or -3 it keeps the returned html in lastBadHtml.
 */
package com.mivorio.dev516441.app867202;

final class Radio246058$15 implements StreamInfoTask.DownloadCallback {
	final Radio246058 this$0;
	final AudioItem val$item;
	
	Radio246058$15(Radio246058 radio246058, AudioItem audioitem) {
		this$0 = radio246058;
		val$item = audioitem;
	}
	
	@Override
	public final void onInfoDownloaded(ShoutcastInfo trackresult)
	{
		this$0.showTrackInfo(val$item, trackresult);
	}
	
	@Override
	public final void onDownloadStatus(String html, int htmlCode)
	{
		if(htmlCode == -1 || htmlCode == -3)
		{
			this$0.lastBadHtml = html;
		}
	}
}
