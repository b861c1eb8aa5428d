/*
 * Callback bound to a Radio246068 (this$0) and one AudioItem: downloaded stream info goes to
 * showTrackInfo for that item, and on status -3 or -1 the returned html is kept in lastBadHtml,
 * while other codes are ignored.
 */
package com.mivorio.dev516441.app867202;

final class Radio246068$15 implements StreamInfoTask.DownloadCallback {

    final Radio246068 this$0;
    final AudioItem val$item;

    Radio246068$15(Radio246068 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onDownloadStatus(String html, int artStatus) {
        if (artStatus == -3 || artStatus == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
