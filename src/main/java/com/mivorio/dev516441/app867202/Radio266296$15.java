/*
 * Receives the result of a stream-info download for one activity and AudioItem. A ShoutcastInfo
 * result is passed to the activity's showTrackInfo with that item, and for status codes -3 or -1
 * the returned html is kept in the activity's lastBadHtml.
 */
package com.mivorio.dev516441.app867202;

final class Radio266296$15
  implements StreamInfoTask.DownloadCallback
{
  final Radio266296 activity;
  AudioItem item;

  Radio266296$15(Radio266296 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void onInfoDownloaded(ShoutcastInfo result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public void onDownloadStatus(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }
}
