/*
 * Opens an Audio410329 screen's track-info dialog 2 for an item with no tag data. Dialog 3 is
 * closed, blinking is stopped and the views are reset, then every field but the item's title and
 * description is blanked before the views are updated.
 */
package com.dalvito.ozunanewsongs;

final class Audio410329_ShowTrackInfoWithoutTags implements Runnable
{
	final Audio410329 owner;
    final AudioItem item;

    Audio410329_ShowTrackInfoWithoutTags(Audio410329 audio, AudioItem item)
    {
       owner = audio;
       this.item = item;
    }

    @Override
    public final void run()
    {
       owner.removeDialog(3);
       owner.stopBlinking();
       owner.resetTrackInfoViews();
       owner.trackInfoTitle = item.title;
       owner.trackInfoArtist = "";
       owner.trackInfoAlbum = "";
       owner.trackInfoYear = "";
       owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = item.description;
       owner.updateTrackInfoViews();
       owner.showingTrackInfo = true;
       owner.showDialog(2);

	}
}
