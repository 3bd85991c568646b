/*
 * Runs on the UI thread after an Audio410307 track-info lookup fails, closing
 * GETTING_TRACK_INFO_DIALOG and telling the user with a long toast.
 */
package com.dalvito.ozunanewsongs;

import android.widget.Toast;

final class Audio410307_TrackInfoFailure implements Runnable {
  Audio410307_TrackInfoFailure(final Audio410307 audio) {
    this.outer = audio;
  }

  final Audio410307 outer;

  @Override
  public void run() {
    // The progress dialog is removed first, then the failure toast is shown.
    this.outer.removeDialog(Audio410307.GETTING_TRACK_INFO_DIALOG);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
