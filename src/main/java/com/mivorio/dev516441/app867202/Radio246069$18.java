/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio246069$18 implements Runnable {
	final Radio246069 radio;

	Radio246069$18(Radio246069 r) {
		radio = r;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
