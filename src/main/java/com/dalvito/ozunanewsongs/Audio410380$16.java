package com.dalvito.ozunanewsongs;

/**
 * Callback bound to the item the fetch was started for.
 */
final class Audio410380$16 implements TrackInfoFetcher.ItemCallback
{
	final Audio410380 audio;
	final AudioItem item;
	Audio410380$16(Audio410380 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	@Override
	final public void onTrackInfoLoaded(TrackInfo info)
	{
		audio.showTrackInfo(item, info);
	}
	@Override
	final public void onTrackError(String szHtml, int err)
	{
		// Only errors -3 and -1 keep the returned HTML. Other errors are ignored.
		if (err == -3 || err == -1)
			audio.lastBadHtml = szHtml;
	}
}
