package com.mivorio.dev516441.app867202;

final class TrackDownloadCallback implements StreamInfoTask.DownloadCallback {
    final Radio246076 outer;
    final AudioItem item;

    TrackDownloadCallback(Radio246076 r, AudioItem a) {
        this.outer = r;
        this.item = a;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        Radio246076.access$3100(outer, item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
