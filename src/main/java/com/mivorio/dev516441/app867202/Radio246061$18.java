/*
 * Ends a failed track info lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio246061$18 implements Runnable {
    final Radio246061 radio;

    Radio246061$18(Radio246061 arg0) {
    	radio = arg0;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
