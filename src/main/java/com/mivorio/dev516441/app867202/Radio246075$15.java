/*
 * Passes stream info for one audio item to the activity's showTrackInfo, and for download status
 * codes -3 and -1 keeps the returned HTML on the activity.
 */
package com.mivorio.dev516441.app867202;

final class Radio246075$15 implements StreamInfoTask.DownloadCallback {
	
	final Radio246075 radio;
	final AudioItem item;
	
	Radio246075$15(Radio246075 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onInfoDownloaded(ShoutcastInfo shoutcast) {
        this.radio.showTrackInfo(this.item, shoutcast);
    }

    @Override
    public final void onDownloadStatus(String lastBadHtml, int downloadID) {
        if (downloadID == -3 || downloadID == -1) {
            this.radio.lastBadHtml = lastBadHtml;
        }
    }

}
