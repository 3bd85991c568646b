/*
 * Used when an Audio410380 item has no tag metadata to show.
 */
package com.dalvito.ozunanewsongs;

final class Audio410380_ShowTrackInfoWithoutTags implements Runnable
{
	final Audio410380 audio;
	final AudioItem item;
	Audio410380_ShowTrackInfoWithoutTags(Audio410380 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	@Override
	final public void run()
	{
		// Shows dialog 2 with only the item's title and description. Every other field is blanked.
		audio.removeDialog(3);
		audio.stopBlinking();
	    audio.resetTrackInfoViews();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The views were reset above, so this refresh fills them only from the fields just set.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
	    audio.showDialog(2);
	}
}
