package com.mivorio.dev516441.app867202;

/**
 * Download callback tied to one AudioItem.
 */
final class Radio246083$15 implements ShoutCastParser.DownloadCallback
{
    final Radio246083 outer;
    final AudioItem item;

    Radio246083$15(Radio246083 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo)
    {
        // Passes the item and the loaded info back to the outer object.
        Radio246083.access$3100(outer, item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only error codes -3 and -1 keep the response text.
        if (code == -3 ||
                code == -1)
        {
            // Overwrites any earlier kept response.
            outer.lastBadHtml = html;
        }
    }
}
