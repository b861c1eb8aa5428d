/*
 * Callback tied to one audio item: a successful lookup goes to the outer activity's showTrackInfo
 * together with that item, and some failures store their message in lastFailedUrl.
 */
package com.mivorio.dev516441.app867202;

/**
 * Receives the result of looking up extra information about a stream.
 */
final class Radio266294$15 implements StreamInfoTask.DownloadCallback {
    final Radio266294 outer;
    final AudioItem item;

    Radio266294$15(final Radio266294 this$0, final AudioItem audioItem) {
        outer = this$0;
        item = audioItem;
    }

    @Override
    public final void onInfoDownloaded(final ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onDownloadStatus(final String message, final int errorCode) {
        // Only codes -3 and -1 are stored; every other code is ignored.
        if (errorCode == -3
                || errorCode == -1) {
            outer.lastFailedUrl = message;
        }
    }

}
