/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio266299$18 implements Runnable {
    final Radio266299 radio;

    Radio266299$18(Radio266299 radio266299) {
        this.radio = radio266299;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
