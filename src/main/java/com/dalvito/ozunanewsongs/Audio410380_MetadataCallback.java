/*
 * Fills an Audio410380 screen's track-info fields from one item's tag metadata and opens dialog 2,
 * after closing dialog 3 and stopping the blinking. Title and description always come from the
 * item, and the shoutcast field is always blank, whatever the metadata holds.
 */
package com.dalvito.ozunanewsongs;

final class Audio410380_MetadataCallback implements InfoCallback
{
	final Audio410380 audio;
	final AudioItem item;
	Audio410380_MetadataCallback(Audio410380 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.trackInfoTitle = item.title;
		// Null metadata still opens the dialog, with artist, album and year blanked so an earlier
		// track's values don't show.
		if (metadata != null)
		{
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Views are updated before being reset here, the reverse of the order in Audio410380_ShowTrackInfoWithoutTags.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.resetTrackInfoViews();
		audio.showDialog(2);
	}
}
