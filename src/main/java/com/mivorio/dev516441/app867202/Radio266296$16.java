package com.mivorio.dev516441.app867202;

/**
 * Fills the track info fields from loaded metadata, then shows dialog 2 in place of dialog 3.
 */
final class TrackInfoReceiver
  implements MetadataListener
{
  final Radio266296 activity;
  AudioItem item;

  TrackInfoReceiver(Radio266296 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void onMetadataLoaded(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    this.activity.createTrackInfoDlg();
    this.activity.trackTitle = this.item.title;
    // Null metadata blanks artist, album and year instead of keeping the previous track's values.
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
    // The fields are set before this call so that it shows them.
    this.activity.showTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.clearAdhocTrackInfo();
    this.activity.showDialog(2);
  }
}
