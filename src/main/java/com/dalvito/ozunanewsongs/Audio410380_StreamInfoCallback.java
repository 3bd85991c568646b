/*
 * Passes one StreamMetadataTask lookup's outcome to an Audio410380 screen. Track info goes to
 * showTrackInfo with the bound item, and every failure ends in an Audio410380_TrackInfoFailure on
 * the UI thread.
 */
package com.dalvito.ozunanewsongs;

/**
 * Callback bound to the item the fetch was started for.
 */
final class Audio410380_StreamInfoCallback implements StreamMetadataTask.ItemCallback
{
	final Audio410380 audio;
	final AudioItem item;
	Audio410380_StreamInfoCallback(Audio410380 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	@Override
	final public void onTrackInfo(TrackInfo info)
	{
		audio.showTrackInfo(item, info);
	}
	@Override
	final public void onFailure(String url, int status)
	{
		// A bad or missing status page marks the stream, so its lookup is skipped next time.
		if (status == StreamMetadataTask.BAD_STATUS_PAGE || status == StreamMetadataTask.NO_STATUS_PAGE)
			audio.lastBadHtml = url;
		audio.runOnUiThread(new Audio410380_TrackInfoFailure(audio));
	}
}
