/*
 * Passes the results of a stream-info download for one audio item to the radio object. Parsed
 * Shoutcast info goes to showTrackInfo, and the raw HTML from results -1 and -3 is kept in
 * lastBadHtml.
 */
package com.mivorio.dev516441.app867202;

final class AudioItemLoadListener implements StreamInfoTask.DownloadCallback {
	
	AudioItemLoadListener(Radio246077 radio, AudioItem item) {
		
		this.radio = radio;
		this.item  = item;
	}
	
	@Override
	public final void onInfoDownloaded(ShoutcastInfo shoutcast) {
		
		radio.showTrackInfo(item, shoutcast);
	}

	@Override
	public final void onDownloadStatus(String html, int result) {
		
		// Remember the response only for these two failure results.
		if (result == -3 ||
			result == -1) {
			
			radio.lastBadHtml = html;
		}
    }

	final AudioItem item;

	final Radio246077 radio;


}
