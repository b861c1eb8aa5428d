/*
 * Runs when fetching track info fails: it removes the screen's dialog 3 and shows a long toast
 * that the info could not be got. The screen comes from the constructor and is kept in a final
 * field.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio246077_TrackInfoErrorRunnable implements Runnable {
	
	Radio246077_TrackInfoErrorRunnable(Radio246077 radio) {
		
		this.radio  = radio;
	}
	
	@Override
	public final void run() {
	
		radio.removeDialog(3);
		
		// The radio screen is the toast's context, so this must run on its UI thread.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Radio246077 radio;


}
