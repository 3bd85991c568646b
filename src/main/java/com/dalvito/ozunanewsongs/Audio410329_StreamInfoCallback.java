/*
 * Bound to one AudioItem for a single lookup, so the info shown always belongs to the item the
 * lookup began with.
 */
package com.dalvito.ozunanewsongs;

/**
 * Forwards track info to the owner. A failure closes the progress dialog with a toast; only
 * BAD_STATUS_PAGE and NO_STATUS_PAGE failures are recorded, so that stream is not looked up again.
 */
final class Audio410329_StreamInfoCallback implements StreamMetadataTask.ItemCallback
{
	 final Audio410329 owner;
    final AudioItem item;

    Audio410329_StreamInfoCallback(Audio410329 audio, AudioItem item)
    {
       owner = audio;
       this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
       owner.onTrackInfoLoaded(item, trackInfo);
    }

    @Override
    public final void onFailure(String url, int status)
    {
       // The failure runnable is posted for every status; the check below only decides whether the
       // URL is also recorded.
       owner.runOnUiThread(new Audio410329_TrackInfoFailure(owner));
       if(StreamMetadataTask.BAD_STATUS_PAGE != status && StreamMetadataTask.NO_STATUS_PAGE != status)
          return;
       // The stream's URL is kept in lastBadHtml, replacing any earlier value.
       owner.lastBadHtml = url;
    }
}
