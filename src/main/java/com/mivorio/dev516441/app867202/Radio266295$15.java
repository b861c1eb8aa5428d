/*
 * Receives StreamInfoTask results for one AudioItem of a Radio266295 and passes downloaded stream
 * info to showTrackInfo for that item.
 */
package com.mivorio.dev516441.app867202;

final class Radio266295$15 implements StreamInfoTask.DownloadCallback {
	final /* synthetic */ Radio266295 this$0;
	final AudioItem val$item;

	Radio266295$15(Radio266295 radio266295, AudioItem audioitem) {
		this$0 = radio266295;
		val$item = audioitem;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo shoutcastinfo) {
		this$0.showTrackInfo(val$item, shoutcastinfo);
	}

	@Override
	public final void onDownloadStatus(String s, int i) {
		// Only status codes -3 and -1 store the accompanying string in lastHtml; other codes are
		// ignored.
		if (i == -3 || i == -1)
			this$0.lastHtml = s;
	}
}
