package com.mivorio.dev516441.app867202;

final class Radio246066$15 implements TrackLoader.LoadCallback {
	final Radio246066 radio;
	final AudioItem item;
	Radio246066$15(Radio246066 radio2, AudioItem audioItem) {
		this.radio = radio2;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(TrackResult result) {
		Radio246066.access$3100(this.radio, this.item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
		// ignored.
		if (errorCode == -3
				|| errorCode == -1) {
			this.radio.lastBadHtml = html;
		}
	}
}
