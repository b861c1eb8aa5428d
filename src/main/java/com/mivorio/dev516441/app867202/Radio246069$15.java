/*
 * Download callback bound to one Radio246069 and AudioItem: downloaded stream info goes to
 * showTrackInfo for that item, and some error statuses store the response text on the radio.
 */
package com.mivorio.dev516441.app867202;

final class Radio246069$15 implements StreamInfoTask.DownloadCallback {
	final Radio246069 radio;
	final AudioItem item;

	Radio246069$15(Radio246069 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onDownloadStatus(String html, int status) {
		// keep the response text for these two error codes
		if ((status == -3) || (status == -1)) {
			radio.lastBadHtml = html;
		}
	}

}
