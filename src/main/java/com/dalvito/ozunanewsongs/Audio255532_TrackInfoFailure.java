package com.dalvito.ozunanewsongs;

import android.widget.Toast;

final class Audio255532_TrackInfoFailure implements Runnable {
  Audio255532_TrackInfoFailure(final Audio255532 audio255532) {
    this.outer = audio255532;
  }

  final Audio255532 outer;

  @Override
  public void run() {
    // Dialog 3 is removed first, then the failure toast is shown. Duration 1 is Toast.LENGTH_LONG.
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
