/*
 * Passes downloaded shoutcast info with its item to radio.showTrackInfo, and keeps the response
 * body in radio.lastBadHtml for status codes -3 and -1.
 */
package com.mivorio.dev516441.app867202;

final class Radio246065_TrackResultCallback implements StreamInfoTask.DownloadCallback {
	final Radio246065 radio;
	final AudioItem item;

	Radio246065_TrackResultCallback(Radio246065 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onDownloadStatus(String body, int code) {
		if (code == -3 || code == -1) {
			radio.lastBadHtml = body;
		}
	}
}
