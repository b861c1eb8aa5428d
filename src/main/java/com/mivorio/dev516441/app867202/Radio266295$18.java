/*
 * Closes dialog 3 and shows the unable_to_get_track_info message in a toast of duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio266295$18 implements Runnable {
	final /* synthetic */ Radio266295 this$0;

	Radio266295$18(Radio266295 radio266295) {
		this$0 = radio266295;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
