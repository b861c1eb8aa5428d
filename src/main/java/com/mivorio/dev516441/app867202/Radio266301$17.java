/*
 * Opens dialog 2 for an item without any lookup result: it closes dialog 3, clears the task and
 * the pending item, and shows only the item's title and description, with the other track fields
 * blanked.
 */
package com.mivorio.dev516441.app867202;

final class Radio266301$17 implements Runnable
{
    final Radio266301 radio;
    final AudioItem item;

    Radio266301$17(final Radio266301 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.infoItem = null;
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // The dialog opens scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
