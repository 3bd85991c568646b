package com.dalvito.ozunanewsongs;

final class Audio255532$18 implements Runnable {
  Audio255532$18(final Audio255532 audio, final AudioItem item) {
    this.outer = audio;
    this.item = item;
  }

  final Audio255532 outer;
  final AudioItem item;

  @Override
  public void run() {
    // This path has no metadata: artist, album, year and shoutcast are always blanked. Unlike the
    // metadata callback, access$5500 runs before the fields are set.
    this.outer.removeDialog(3);
    Audio255532.access$5300(this.outer);
    Audio255532.access$5500(this.outer);
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackYear = "";
    this.outer.trackShoutcast = "";
    this.outer.trackDescription = this.item.description;
    Audio255532.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
