package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio246084$18 implements Runnable
{
    Radio246084$18(Radio246084 activity)
    {	outer = activity;
    }
	
    /** Dismiss the progress dialog and show an error message. **/
    @Override
    public final void run()
    {	outer.removeDialog(3);
        // The outer activity serves as the toast's context; LENGTH_LONG keeps the message up
        // longer than LENGTH_SHORT.
        Toast.makeText(outer, 
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio246084 outer;
}
