/*
 * Runs on the UI thread after an Audio410329 lookup fails: dialog 3 is removed, then a long toast
 * reports the failure.
 */
package com.dalvito.ozunanewsongs;

import android.widget.Toast;

final class Audio410329_TrackInfoFailure implements Runnable
{
	final Audio410329 owner;

    Audio410329_TrackInfoFailure(Audio410329 audio)
    {
       owner = audio;
    }

    @Override
    public final void run()
    {
       owner.removeDialog(3);
       Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}
}
