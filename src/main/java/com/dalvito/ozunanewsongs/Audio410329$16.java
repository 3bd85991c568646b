package com.dalvito.ozunanewsongs;

/**
 * Forwards track info to the owner. Only errors with codes -3 or -1 are recorded.
 */
final class Audio410329$16 implements StreamMetadataTask.ItemCallback
{
	 final Audio410329 owner;
    final AudioItem item;

    Audio410329$16(Audio410329 audio, AudioItem audioitem)
    {
       owner = audio;
       item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
       Audio410329.access$3300(owner, item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
       if(-3 != i && -1 != i)
          return;
       // The error text is kept in lastBadHtml, replacing any earlier value.
       owner.lastBadHtml = s;
    }
}
