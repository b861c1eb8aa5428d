/*
 * Relays a stream info download for one item back to the radio screen: a result goes to
 * showTrackInfo, and for error codes -3 and -1 the returned HTML is kept in lastBadHtml.
 */
package com.mivorio.dev516441.app867202;

final class Radio246061$15 implements StreamInfoTask.DownloadCallback {
	final Radio246061 radio;
	final AudioItem item;

	Radio246061$15(Radio246061 arg0, AudioItem item) {
    	radio = arg0;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadStatus(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1)
			radio.lastBadHtml = html;
	}
}
