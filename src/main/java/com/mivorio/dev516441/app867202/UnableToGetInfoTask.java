/*
 * Runnable that closes the owner's dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
	
	private final Radio266288 owner;
	
	UnableToGetInfoTask(final Radio266288 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
