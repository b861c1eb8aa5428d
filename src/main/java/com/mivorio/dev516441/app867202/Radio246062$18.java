/*
 * Removes dialog 3 and shows a long toast (duration 1) saying the track info could not be fetched.
 */
package com.mivorio.dev516441.app867202;

final class Radio246062$18 implements Runnable {

    final Radio246062 outer;

    Radio246062$18(Radio246062 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
