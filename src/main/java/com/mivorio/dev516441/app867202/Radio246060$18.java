/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio246060$18 implements Runnable {
	final Radio246060 radio;
	
	Radio246060$18(Radio246060 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
