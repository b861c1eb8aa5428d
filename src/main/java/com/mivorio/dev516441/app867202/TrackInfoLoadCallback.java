/*
 * StreamInfoTask callback: a downloaded ShoutcastInfo goes with the stored item to the activity's
 * showTrackInfo.
 */
package com.mivorio.dev516441.app867202;

final class TrackInfoLoadCallback implements StreamInfoTask.DownloadCallback {

    private final AudioItem item;
    final Radio246063 this$0;

    TrackInfoLoadCallback(Radio246063 audioplayeractivity, AudioItem audioitem)
    {
        this$0 = audioplayeractivity;
        item = audioitem;
    }


    @Override
    public final void onInfoDownloaded(ShoutcastInfo trackresult)
    {
        this$0.showTrackInfo(item, trackresult);

    }

    @Override
    public final void onDownloadStatus(String s, int i)
    {
        // Only status codes -3 and -1 keep the string, in lastBadHtml; other codes are ignored.
        if(i == -3 ||
                i == -1)
        {
            this$0.lastBadHtml = s;
            return;
        }

    }
}
