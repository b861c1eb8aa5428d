/*
 * Receives the result of a stream info download: Shoutcast info goes to the outer object with the
 * item for display, and the response text is kept for some failure codes.
 */
package com.mivorio.dev516441.app867202;

final class Radio246083$15 implements StreamInfoTask.DownloadCallback
{
    final Radio246083 outer;
    final AudioItem item;

    Radio246083$15(Radio246083 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo)
    {
        outer.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onDownloadStatus(String html, int code)
    {
        // Only error codes -3 and -1 keep the response text.
        if (code == -3 ||
                code == -1)
        {
            // Each matching failure overwrites the stored text, so only the latest one is kept.
            outer.lastBadHtml = html;
        }
    }
}
