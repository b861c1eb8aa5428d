/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio246056$18 implements Runnable {
	final Radio246056 owner;

	 Radio246056$18(Radio246056 radio) {
		this.owner = radio;
	}

	@Override
	public void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
