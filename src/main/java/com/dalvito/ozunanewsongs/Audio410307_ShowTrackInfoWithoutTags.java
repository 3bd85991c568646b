/*
 * Runnable that shows the track-info dialog of the outer Audio410307 for an AudioItem without any
 * tag metadata, taking only the title and description from the item.
 */
package com.dalvito.ozunanewsongs;

final class Audio410307_ShowTrackInfoWithoutTags implements Runnable {
  Audio410307_ShowTrackInfoWithoutTags(final Audio410307 audio, final AudioItem item) {
    this.outer = audio;
    this.item = item;
  }

  /**
   * Both fields are set once in the constructor; run reads the item and writes straight into the
   * trackInfo fields of the outer activity.
   */
  final Audio410307 outer;
  final AudioItem item;

  @Override
  public void run() {
    // This path has no metadata: artist, album, year and shoutcast are always blanked. Unlike the
    // metadata callback, resetTrackInfoViews runs before the fields are set.
    this.outer.removeDialog(Audio410307.GETTING_TRACK_INFO_DIALOG);
    this.outer.stopBlink();
    this.outer.resetTrackInfoViews();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(Audio410307.TRACK_INFO_DIALOG);
  }
}
