package com.dalvito.ozunanewsongs;

final class Audio410307$16 implements StreamMetadataTask.ItemCallback {
  Audio410307$16(final Audio410307 audio, final AudioItem item) {
    this.outer = audio;
    this.item = item;
  }

  final Audio410307 outer;
  final AudioItem item;

  @Override
  public void onTrackInfo(final TrackInfo trackInfo) {
    Audio410307.access$3300(this.outer, this.item, trackInfo);
  }

  @Override
  public void onFailure(final String html, final int statusCode) {
    // Only status codes -3 and -1 keep the returned HTML in lastBadHtml. Every other failure is
    // dropped silently.
    if (statusCode == -3 || statusCode == -1) {
      this.outer.lastBadHtml = html;
    }
  }
}
