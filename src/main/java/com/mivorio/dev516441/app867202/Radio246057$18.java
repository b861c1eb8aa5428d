/*
 * Runs when track info can't be fetched: it removes dialog 3 and shows the failure message as a
 * toast (duration value 1, long).
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio246057$18 implements Runnable
{
	final Radio246057 outer;

	Radio246057$18 (Radio246057 radio)
	{
		super ();
		outer = radio;
	}

	@Override
	public final void run ()
	{
		outer.removeDialog (3);
		Toast.makeText (outer, R.string.unable_to_get_track_info, 1).show ();
	}
}
