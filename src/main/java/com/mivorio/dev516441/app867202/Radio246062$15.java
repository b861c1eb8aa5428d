/*
 * Receives stream info results for one audio item, passing the info to the outer activity's
 * showTrackInfo and keeping the error message in lastBadHtml when the error code is -3 or -1.
 */
package com.mivorio.dev516441.app867202;

final class Radio246062$15 implements StreamInfoTask.DownloadCallback {

	final Radio246062 outer;
    final AudioItem item;

    Radio246062$15(Radio246062 outer, AudioItem item) {
        this.outer = outer;
    	this.item = item;
    }

    @Override
    public final void onInfoDownloaded(final ShoutcastInfo shoutcastInfo) {
    	outer.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onDownloadStatus(String errMsg, int errCode) {
        if(errCode == -3 || errCode == -1) {
            outer.lastBadHtml = errMsg;
        }

    }

}
