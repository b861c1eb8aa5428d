package com.mivorio.dev516441.app867202;

import android.widget.Toast;

/**
 * Shows a toast indicating that track info is not available
 */
final class Radio246053$18 implements Runnable
{
	final Radio246053 activity;

	Radio246053$18(Radio246053 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed first so the toast is not shown over it.
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
