/*
 * Callback for a stream-info download on one audio item: a downloaded ShoutcastInfo goes to the
 * radio's loadTrackInfo together with that item, and for status codes -3 and -1 the received text
 * is kept in lastBadHtml.
 */
package com.mivorio.dev516441.app867202;

final class Radio266301$15 implements StreamInfoTask.DownloadCallback
{
    final Radio266301 radio;
    final AudioItem item;

    Radio266301$15(final Radio266301 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(final ShoutcastInfo shoutcastInfo2)
    {
        radio.loadTrackInfo(item, shoutcastInfo2);
    }

    @Override
    public final void onDownloadStatus(final String contentText, final int error)
    {
        if (error == -3 || error == -1)
        {
            radio.lastBadHtml = contentText;
        }
    }
}
