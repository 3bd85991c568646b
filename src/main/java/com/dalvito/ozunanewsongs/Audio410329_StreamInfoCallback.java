package com.dalvito.ozunanewsongs;

/**
 * Forwards track info to the owner. A failure closes the progress dialog with a toast; only
 * failures with codes -3 or -1 are recorded, so that stream is not looked up again.
 */
final class Audio410329_StreamInfoCallback implements StreamMetadataTask.ItemCallback
{
	 final Audio410329 owner;
    final AudioItem item;

    Audio410329_StreamInfoCallback(Audio410329 audio, AudioItem audioitem)
    {
       owner = audio;
       item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
       owner.onTrackInfoLoaded(item, trackinfo);
    }

    @Override
    public final void onFailure(String s, int i)
    {
       owner.runOnUiThread(new Audio410329_TrackInfoFailure(owner));
       if(-3 != i && -1 != i)
          return;
       // The stream's URL is kept in lastBadHtml, replacing any earlier value.
       owner.lastBadHtml = s;
    }
}
