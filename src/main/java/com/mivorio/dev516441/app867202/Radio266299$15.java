/*
 * Forwards a stream-info download for one audio item to the owning Radio266299: a finished result
 * goes to showTrackInfo, and some status messages are kept in its lastHtml field.
 */
package com.mivorio.dev516441.app867202;

final class Radio266299$15 implements StreamInfoTask.DownloadCallback {
    /**
     * Both fields are fixed at construction, so each callback stays tied to the item it was made
     * for.
     */
    final Radio266299 radio;
    
    final AudioItem item;

    Radio266299$15(Radio266299 radio266299, final AudioItem audioItem) {
        Radio266299 outer = radio266299;
        AudioItem audioItem2 = audioItem;
        this.radio = outer;
        this.item = audioItem2;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo trackResult) {
        this.radio.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onDownloadStatus(String what, int status) {
        // Only statuses -3 and -1 store the message in lastHtml. All others are ignored.
        switch (status) {
            case -3:
            case -1:
                this.radio.lastHtml = what;
                return;
            default:
        }
    }
}
