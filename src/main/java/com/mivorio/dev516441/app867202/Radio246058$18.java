/*
 * Failure path of a track-info request: it closes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio246058$18 implements Runnable {
	final Radio246058 this$0;

	Radio246058$18(Radio246058 radio246058) {
		this$0 = radio246058;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
