/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev516441.app867202;

import android.widget.Toast;

final class TrackInfoErrorToast
  implements Runnable
{
  final Radio266296 activity;

  TrackInfoErrorToast(Radio266296 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
