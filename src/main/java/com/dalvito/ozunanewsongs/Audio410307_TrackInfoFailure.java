package com.dalvito.ozunanewsongs;

import android.widget.Toast;

final class Audio410307_TrackInfoFailure implements Runnable {
  Audio410307_TrackInfoFailure(final Audio410307 audio410307) {
    this.outer = audio410307;
  }

  final Audio410307 outer;

  @Override
  public void run() {
    // Dialog 3 is removed first, then the failure toast is shown. Duration 1 is Toast.LENGTH_LONG.
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
