/*
 * Receives the results of a StreamInfoTask download for one AudioItem, passing the downloaded info
 * to showTrackInfo and keeping the message of certain status codes in lastBadHtml.
 */
package com.mivorio.dev516441.app867202;

final class Radio266287$15 implements StreamInfoTask.DownloadCallback {
  final Radio266287 radio;
  final AudioItem item;

  Radio266287$15(Radio266287 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onInfoDownloaded(ShoutcastInfo result) {
    radio.showTrackInfo(item, result);
  }

  @Override
  public final void onDownloadStatus(String message, int type) {
    if (type == -3 || type == -1) {
      radio.lastBadHtml = message;
    }
  }
}
