/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class Radio246079$18 implements Runnable {
  Radio246079$18(Radio246079 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }

  final Radio246079 radio;
}
