/*
 * Completion callback of the track-info task for one item: it closes dialog 3, drops the task
 * reference, fills the radio's track fields and opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev516441.app867202;

final class Radio266301$16 implements TrackInfoTask.Callback
{
    final Radio266301 radio;
    final AudioItem item;

    Radio266301$16(final Radio266301 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onDone(final AudioItem trackInfo)
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked and only the
        // item's title and description filled.
        if (trackInfo != null)
        {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        }
        else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // The pending item is cleared after the flag is set. Runnable $17 clears it first.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.infoItem = null;
        radio.showDialog(2);
    }
}
