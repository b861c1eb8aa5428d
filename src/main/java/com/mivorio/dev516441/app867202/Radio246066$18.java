/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio246066$18 implements Runnable {
	final Radio246066 radio;
	Radio246066$18(Radio246066 radio2) {
		this.radio = radio2;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
