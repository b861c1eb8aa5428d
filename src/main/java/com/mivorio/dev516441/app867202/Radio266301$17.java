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
        // This shows the dialog with only the item's own title and description, with no looked-up
        // artist, album or year.
        radio.removeDialog(3);
        radio.cancelTrackInfoThreads();
        radio.disableTrackInfoUpdate();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // Updates are disabled and then re-enabled, so they end up enabled when the dialog opens.
        radio.enableTrackInfoUpdate();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
