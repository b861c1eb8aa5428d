/*
 * Removes dialog 3 and shows the unable_to_get_track_info message.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio246075$18 implements Runnable {
	
	final Radio246075 radio;

    Radio246075$18(Radio246075 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }

}
