/*
 * Handles a finished TrackInfoTask by copying the item's title and description, plus the fetched
 * artist, album and year, into the activity's track fields. It then removes dialog 3 and shows
 * dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev516441.app867202;

final class TrackInfoReceiver
  implements TrackInfoTask.Callback
{
  final Radio266296 activity;
  AudioItem item;

  TrackInfoReceiver(Radio266296 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void onDone(AudioItem metadata)
  {
    this.activity.removeDialog(3);
    this.activity.trackTitle = this.item.title;
    // With null metadata, the artist, album and year are set to empty strings, so nothing from an
    // earlier track stays in the dialog.
    if (metadata != null)
    {
      this.activity.trackArtist = metadata.artist;
      this.activity.trackAlbum = metadata.album;
      this.activity.trackYear = metadata.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
