/*
 * Download callback for one audio item: it passes downloaded stream info to the outer radio screen
 * to show, and keeps the message text when the reported problem code is -3 or -1.
 */
package com.mivorio.dev516441.app867202;

final class Radio266298$15 implements StreamInfoTask.DownloadCallback {

    Radio266298$15(Radio266298 radio, AudioItem audioItem) {
        this.outer$0 = radio;
        this.item = audioItem;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo info) {
        outer$0.showTrackInfo(item, info);
    }

    @Override
    public final void onDownloadStatus(String message, int problem) {
        if (problem == -3 || problem == -1) {
            outer$0.lastBadHtml = message;
        }
    }

    final Radio266298 outer$0;
    final AudioItem item;
}
