/*
 * Shows track info from the AudioItem alone: title and description are copied, and artist, album,
 * year and shoutcast are blanked. It then swaps dialog 3 for dialog 2, the same end state as
 * TrackInfoReceiver with null metadata.
 */
package com.mivorio.dev516441.app867202;

final class TrackInfoFallback
  implements Runnable
{
  final Radio266296 activity;
  AudioItem item = null;

  TrackInfoFallback(Radio266296 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
