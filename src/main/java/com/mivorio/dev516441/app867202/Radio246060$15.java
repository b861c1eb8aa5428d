package com.mivorio.dev516441.app867202;

// Receives the outcome of a track info lookup for an audio item.
final class Radio246060$15 implements StreamInfoTask.DownloadCallback {
	final Radio246060 radio;
	final AudioItem item;
	
	Radio246060$15(Radio246060 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadStatus(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML. Other errors are ignored.
		if (errorCode == -3 || errorCode == -1)
			radio.lastBadHtml = html;
	}
}
