/*
 * Removes dialog 3 and shows a toast saying track info is unavailable; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio246071$18 implements Runnable {
	final Radio246071 this$0;

	Radio246071$18(Radio246071 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

}
