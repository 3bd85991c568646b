package com.dalvito.ozunanewsongs;

final class Audio410329_MetadataCallback implements InfoCallback
{
       final Audio410329 owner;
    final AudioItem item;

    Audio410329_MetadataCallback(Audio410329 audio, AudioItem audioitem)
    {
       owner = audio;
       item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
       owner.removeDialog(3);
       owner.stopBlinking();
       owner.trackInfoTitle = item.title;
       // Null metadata blanks artist, album and year so no values from the previous track remain.
       // The shoutcast field is always cleared.
       if(trackmetadata != null)
       {
          owner.trackInfoArtist = trackmetadata.artist;
          owner.trackInfoAlbum = trackmetadata.album;
          owner.trackInfoYear = trackmetadata.year;
       } else
       {
          owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
          owner.trackInfoYear = "";
       }
       owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = item.description;
       owner.updateTrackInfoViews();
       owner.showingTrackInfo = true;
       owner.resetTrackInfoViews();
       owner.showDialog(2);

	}
}
