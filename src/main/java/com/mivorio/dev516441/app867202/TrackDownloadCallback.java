/*
 * Forwards downloaded stream info to outer.loadTrackInfo, and keeps the returned HTML on
 * outer.lastBadHtml when the error code is -1 or -3.
 */
package com.mivorio.dev516441.app867202;

final class TrackDownloadCallback implements StreamInfoTask.DownloadCallback {
    final Radio246076 outer;
    final AudioItem item;

    TrackDownloadCallback(Radio246076 r, AudioItem a) {
        this.outer = r;
        this.item = a;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo info) {
        outer.loadTrackInfo(item, info);
    }

    @Override
    public final void onDownloadStatus(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
