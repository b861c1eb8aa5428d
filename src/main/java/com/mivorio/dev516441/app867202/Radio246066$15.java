/*
 * Receives StreamInfoTask results for one audio item: a downloaded result is passed to the
 * activity to show for that item, and for error codes -3 or -1 the received HTML is kept in the
 * activity's lastBadHtml.
 */
package com.mivorio.dev516441.app867202;

final class Radio246066$15 implements StreamInfoTask.DownloadCallback {
	final Radio246066 radio;
	final AudioItem item;
	Radio246066$15(Radio246066 radio2, AudioItem audioItem) {
		this.radio = radio2;
		this.item = audioItem;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo result) {
		this.radio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onDownloadStatus(String html, int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			this.radio.lastBadHtml = html;
		}
	}
}
