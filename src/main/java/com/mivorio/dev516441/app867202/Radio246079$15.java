package com.mivorio.dev516441.app867202;

/**
 * onInfoDownloaded shows the fetched info for item. onDownloadStatus keeps the returned HTML only
 * for error codes -3 and -1 and ignores the others.
 */
final class Radio246079$15 implements StreamInfoTask.DownloadCallback {
  Radio246079$15(Radio246079 radio, com.mivorio.dev516441.app867202.AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onInfoDownloaded(com.mivorio.dev516441.app867202.ShoutcastInfo si) {
    radio.showTrackInfo(item, si);
  }

  @Override
  public final void onDownloadStatus(String badHtml, int errorCode) {
    if (errorCode == -3 || errorCode == -1)
      radio.lastBadHtml = badHtml;
  }

  final Radio246079 radio;
  final AudioItem item;
}
