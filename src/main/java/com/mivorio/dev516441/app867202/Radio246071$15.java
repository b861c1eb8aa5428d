/*
 * Callback for a stream-info download started for one AudioItem. Downloaded Shoutcast info is
 * passed with that item to the activity's postTrackInfo. For status codes -3 and -1, the message
 * is kept in lastBadHtml.
 */
package com.mivorio.dev516441.app867202;

final class Radio246071$15 implements StreamInfoTask.DownloadCallback {
	final Radio246071 this$0;

	final AudioItem val$item;

	Radio246071$15(Radio246071 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo soapObject) {
		this$0.postTrackInfo(val$item, soapObject);
	}

	@Override
	public final void onDownloadStatus(String errorMessage, int statusCode) {
		if (statusCode == -3 || statusCode == -1)
			this$0.lastBadHtml = errorMessage;
	}

}
