/*
 * Receives stream info for one AudioItem from a StreamInfoTask and passes it to the activity for
 * display.
 */
package com.mivorio.dev516441.app867202;

final class Radio266297$15 implements StreamInfoTask.DownloadCallback {
    final Radio266297 radio;
    final AudioItem item;

    Radio266297$15(Radio266297 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadStatus(String rawResponse, int responseCode) {
        // Keeps the raw response on the activity only for response codes -3 and -1.
        if (responseCode == -3 || responseCode == -1) radio.lastBadHtml = rawResponse;
    }
}
