/*
 * Removes dialog 3 from the activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio246059 radio;
	
	TrackInfoErrorRunnable(final Radio246059 radio) {
		this.radio = radio;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
