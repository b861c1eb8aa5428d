/*
 * Callback that sends downloaded stream info to the owner's track-info display and keeps the raw
 * HTML on some failures.
 */
package com.mivorio.dev516441.app867202;

final class TrackResultCallback implements StreamInfoTask.DownloadCallback {
	
	private final Radio266288 owner;
	private final AudioItem item;

	TrackResultCallback(final Radio266288 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfoDownloaded(final ShoutcastInfo trackResult) {
		owner.showTrackInfo(item, trackResult);
	}
	
	@Override
	public final void onDownloadStatus(final String html, final int code) {
		// The HTML is kept in owner.lastBadHtml only for codes -3 and -1; all other codes are
		// ignored.
		if (code == -3 || code == -1) {
            owner.lastBadHtml = html;
		}
	}
}
