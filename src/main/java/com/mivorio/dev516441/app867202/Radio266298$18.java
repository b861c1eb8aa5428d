/*
 * Removes dialog 3 on the outer screen and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio266298$18
    implements Runnable {

    Radio266298$18(Radio266298 radio) {
        this.outer$0 = radio;
    }

    @Override
    public final void run() {
        outer$0.removeDialog(3);
        Toast.makeText(outer$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio266298 outer$0;
}
