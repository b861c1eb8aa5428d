/*
 * Passes a stream-info download result for one item to the owner's showTrackInfo, and keeps the
 * error text only for status codes -3 and -1.
 */
package com.mivorio.dev516441.app867202;

final class Radio246056$15 implements StreamInfoTask.DownloadCallback {
	final Radio246056 owner;
	final AudioItem item;

	 Radio246056$15(Radio246056 radio, AudioItem audioItem) {
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public void onInfoDownloaded(ShoutcastInfo trackResult) {
		this.owner.showTrackInfo(this.item, trackResult);
	}

	@Override
	public void onDownloadStatus(String error, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			this.owner.lastBadHtml = error;
		}
	}
}
