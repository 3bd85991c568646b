/*
 * Run on the UI thread by Audio410380_StreamInfoCallback after a track-info lookup fails, whatever
 * the failure status.
 */
package com.dalvito.ozunanewsongs;

import android.widget.Toast;

final class Audio410380_TrackInfoFailure implements Runnable
{
	final Audio410380 audio;
	Audio410380_TrackInfoFailure(Audio410380 audio)
	{
		this.audio = audio;
	}
	@Override
	final public void run()
	{
		// Dialog 3 is closed and a long toast is shown in place of track info.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}			
}
