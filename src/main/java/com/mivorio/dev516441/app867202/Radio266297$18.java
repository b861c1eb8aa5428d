/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio266297$18 implements Runnable {
    final Radio266297 radio;

    Radio266297$18(Radio266297 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
