/*
 * Fills an Audio410329 screen's track-info fields from one item's tag metadata, then opens dialog
 * 2 once dialog 3 is closed and the blinking is stopped. Title and description always come from
 * the item itself.
 */
package com.dalvito.ozunanewsongs;

final class Audio410329_MetadataCallback implements InfoCallback
{
       final Audio410329 owner;
    final AudioItem item;

    Audio410329_MetadataCallback(Audio410329 audio, AudioItem item)
    {
       owner = audio;
       this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
       owner.removeDialog(3);
       owner.stopBlinking();
       owner.trackInfoTitle = item.title;
       // Null metadata blanks artist, album and year so no values from the previous track remain.
       // The shoutcast field is always cleared.
       if(metadata != null)
       {
          owner.trackInfoArtist = metadata.artist;
          owner.trackInfoAlbum = metadata.album;
          owner.trackInfoYear = metadata.year;
       } else
       {
          owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
          owner.trackInfoYear = "";
       }
       owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = item.description;
       // Views are refreshed here before resetTrackInfoViews runs, while
       // Audio410329_ShowTrackInfoWithoutTags resets them first.
       owner.updateTrackInfoViews();
       owner.showingTrackInfo = true;
       owner.resetTrackInfoViews();
       owner.showDialog(2);

	}
}
