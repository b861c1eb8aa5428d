package com.mivorio.dev516441.app867202;

/**
 * Passes the stream info downloaded for an item on to the activity
 */
final class Radio246053$15 implements StreamInfoTask.DownloadCallback {
	final Radio246053 activity;
	final AudioItem item;

	Radio246053$15(Radio246053 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo data) {
		activity.showTrackInfo(item, data);
	}

	@Override
	public final void onDownloadStatus(String data, int status) {
		// For statuses -3 and -1 the raw data is kept as lastBadHtml. All other statuses are
		// ignored.
		switch (status) {
		case -3:
		case -1:
			activity.lastBadHtml = data;
			break;
		default:
			break;
		}
	}
}
