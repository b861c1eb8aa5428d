/*
 * Runs when track info could not be fetched: it removes the radio screen's dialog 3, then shows a
 * long toast saying so.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio246076_TrackInfoErrorRunnable implements Runnable {
    final Radio246076 outer;

    Radio246076_TrackInfoErrorRunnable(Radio246076 r) {
        this.outer = r;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
