/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio246078$18
		implements Runnable
{
	final Radio246078 this$0;

	Radio246078$18(Radio246078 radio)
	{
		this.this$0 = radio;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
