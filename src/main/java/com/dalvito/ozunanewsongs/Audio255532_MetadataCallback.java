/*
 * Fills Audio255532's track info fields from a tag result and swaps the progress dialog for the
 * info dialog. Title and description always come from the item, and the tags come from the result
 * when there is one.
 */
package com.dalvito.ozunanewsongs;

final class Audio255532_MetadataCallback implements InfoCallback {
  Audio255532_MetadataCallback(final Audio255532 audio, final AudioItem item) {
    this.outer = audio;
    this.item = item;
  }

  final Audio255532 outer;
  final AudioItem item;

  @Override
  public void onMetadata(final TrackMetadata trackMetadata) {
    // The progress dialog is removed before the track fields are filled and the info dialog is shown.
    this.outer.removeDialog(Audio255532.GETTING_TRACK_INFO_DIALOG);
    this.outer.stopBlink();
    // The title comes from the playlist item, not from the tags, on both branches.
    this.outer.trackInfoTitle = this.item.title;
    // Null metadata blanks artist, album and year, so values from an earlier track never carry
    // over.
    if (trackMetadata != null) {
      this.outer.trackInfoArtist = trackMetadata.artist;
      this.outer.trackInfoAlbum = trackMetadata.album;
      this.outer.trackInfoYear = trackMetadata.year;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }

    // The shoutcast field is always cleared on this path.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // The outer fields are all written before updateTrackInfoViews and showDialog run, so both
    // calls see this item's values.
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.resetTrackInfoViews();
    this.outer.showDialog(Audio255532.TRACK_INFO_DIALOG);
  }
}
