/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched; the duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio266301$18 implements Runnable
{
    final Radio266301 radio;

    Radio266301$18(final Radio266301 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
