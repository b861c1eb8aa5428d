/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio266294$18 implements Runnable {
    final Radio266294 outer;

    Radio266294$18(final Radio266294 this$0) {
        outer = this$0;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
