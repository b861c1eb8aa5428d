/*
 * Runnable that removes dialog 3 from the activity in this$0 and shows a long toast saying track
 * info is unavailable.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class ShowUnableToGetInfoRunnable implements Runnable {

    final Radio246063 this$0;

    ShowUnableToGetInfoRunnable(Radio246063 audioplayeractivity)
    {
        this$0 = audioplayeractivity;
    }


    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
