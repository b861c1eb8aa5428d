/*
 * Passes downloaded stream info to the activity's showTrackInfo for the item, and keeps the raw
 * text in lastBadHtml when the status code is -3 or -1.
 */
package com.mivorio.dev516441.app867202;

final class TrackInfoDownloadCallback implements StreamInfoTask.DownloadCallback {

	final Radio246059 radio;
	final AudioItem item;
	
	TrackInfoDownloadCallback(final Radio246059 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfoDownloaded(final ShoutcastInfo trackResult) {
		radio.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onDownloadStatus(String junk, int code) {
		if (code == -3 || code == -1) {
			radio.lastBadHtml = junk;
		}
	}
	
}
