package com.dalvito.ozunanewsongs;

final class Audio410307$17 implements InfoCallback {
  Audio410307$17(final Audio410307 audio, final AudioItem item) {
    this.outer = audio;
    this.item = item;
  }

  final Audio410307 outer;
  final AudioItem item;

  @Override
  public void onMetadata(final TrackMetadata trackMetadata) {
    // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
    this.outer.removeDialog(3);
    Audio410307.access$5300(this.outer);
    this.outer.trackTitle = this.item.title;
    // Null metadata blanks artist, album and year, so values from an earlier track never carry
    // over.
    if (trackMetadata != null) {
      this.outer.trackArtist = trackMetadata.artist;
      this.outer.trackAlbum = trackMetadata.album;
      this.outer.trackYear = trackMetadata.year;
    } else {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
    }

    // The shoutcast field is always cleared on this path.
    this.outer.trackShoutcast = "";
    this.outer.trackDescription = this.item.description;
    Audio410307.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    Audio410307.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
