/*
 * Ends a failed track info request on Audio255532 by removing the progress dialog and showing a
 * long toast; callers run it on the UI thread.
 */
package com.dalvito.ozunanewsongs;

import android.widget.Toast;

final class Audio255532_TrackInfoFailure implements Runnable {
  Audio255532_TrackInfoFailure(final Audio255532 audio) {
    this.outer = audio;
  }

  final Audio255532 outer;

  @Override
  public void run() {
    // The progress dialog is removed first, then the failure toast is shown.
    this.outer.removeDialog(Audio255532.GETTING_TRACK_INFO_DIALOG);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
