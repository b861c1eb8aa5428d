/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast, since a duration
 * of 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio246068$18 implements Runnable {

    final Radio246068 this$0;

    Radio246068$18(Radio246068 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
