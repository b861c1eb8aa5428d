/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio246067$18 implements Runnable {
    Radio246067$18(Radio246067 radio) {
        this.radio = radio;
    }

	final Radio246067 radio;
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(
				this.radio,
				R.string.unable_to_get_track_info,
				1).show();
	}
}
