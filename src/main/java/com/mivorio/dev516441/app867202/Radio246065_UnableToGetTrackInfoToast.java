/*
 * Removes a dialog from radio and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio246065_UnableToGetTrackInfoToast implements Runnable {
	final Radio246065 radio;

	Radio246065_UnableToGetTrackInfoToast(Radio246065 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
