package com.mivorio.dev516441.app867202;

final class Radio266301$16 implements TrackInfoListener
{
    final Radio266301 radio;
    final AudioItem item;

    Radio266301$16(final Radio266301 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Every track field is assigned before showDialog(2), with blanks for artist, album and
        // year when trackInfo is null.
        radio.removeDialog(3);
        radio.cancelTrackInfoThreads();
        radio.trackTitle = item.title;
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
        // Track info updates are left disabled after the flag is set. Runnable $17 leaves them
        // enabled instead.
        radio.enableTrackInfoUpdate();
        radio.showingTrackInfo = true;
        radio.disableTrackInfoUpdate();
        radio.showDialog(2);
    }
}
