/*
 * Callback for a stream info download for one audio item: info that arrives is shown through
 * showTrackInfo, and statuses -3 or -1 store the message in lastBadHtml.
 */
package com.mivorio.dev516441.app867202;

final class Radio246067$15 implements StreamInfoTask.DownloadCallback {
    Radio246067$15(Radio246067 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }

	final Radio246067 radio;

	final AudioItem item;

    @Override
    public final void onInfoDownloaded(ShoutcastInfo shoutcastinfo) {
		this.radio.showTrackInfo(item, shoutcastinfo);
	}

    @Override
    public final void onDownloadStatus(String errorMessage, int i) {
		if ((i == -3) || (i == -1)) {
			this.radio.lastBadHtml = errorMessage;
		}
	}

}
