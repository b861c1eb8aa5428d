package com.mivorio.dev516441.app867202;

/**
 * Forwards a fetched result to the activity along with the item it was requested for.
 */
final class TrackResultCallback
  implements TrackInfoFetcher.Listener
{
  final Radio266296 activity;
  AudioItem item;

  TrackResultCallback(Radio266296 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void onResult(TrackInfoResult result)
  {
    this.activity.onTrackInfoResult(this.item, result);
  }

  @Override
  public void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the HTML. Other codes are ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }
}
