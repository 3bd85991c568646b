package com.dalvito.ozunanewsongs;

final class Audio410307$18 implements Runnable {
  Audio410307$18(final Audio410307 audio, final AudioItem item) {
    this.outer = audio;
    this.item = item;
  }

  final Audio410307 outer;
  final AudioItem item;

  @Override
  public void run() {
    // This path has no metadata: artist, album, year and shoutcast are always blanked. Unlike the
    // metadata callback, access$5500 runs before the fields are set.
    this.outer.removeDialog(3);
    Audio410307.access$5300(this.outer);
    Audio410307.access$5500(this.outer);
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackYear = "";
    this.outer.trackShoutcast = "";
    this.outer.trackDescription = this.item.description;
    Audio410307.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
