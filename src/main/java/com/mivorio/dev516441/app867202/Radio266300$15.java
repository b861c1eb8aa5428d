/*
 * Receives StreamInfoTask download events for one audio item. Error types -1 and -3 record the URL
 * in lastBadHtml, and downloaded stream info is shown against the captured item.
 */
package com.mivorio.dev516441.app867202;

final class Radio266300$15 implements StreamInfoTask.DownloadCallback {
    final AudioItem audioItem;

    final Radio266300 radio;

    Radio266300$15(Radio266300 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloadStatus(String urlString, int errorType) {
        if ((errorType == -1) || (errorType == -3)) {
            radio.lastBadHtml = urlString;
        }
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(audioItem, shoutcastInfo);
    }
}
