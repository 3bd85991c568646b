/*
 * Routes one item's stream metadata result back to Audio255532. Success goes straight to
 * showTrackInfo with the item. A failure may record the URL in lastHtml and then hands the failure
 * runnable to runOnUiThread, which runs it at once on the UI thread or posts it there.
 */
package com.dalvito.ozunanewsongs;

final class Audio255532_StreamInfoCallback implements StreamMetadataTask.ItemCallback {
  Audio255532_StreamInfoCallback(final Audio255532 audio, final AudioItem item) {
    this.outer = audio;
    this.item = item;
  }

  final Audio255532 outer;
  final AudioItem item;

  @Override
  public void onTrackInfo(final TrackInfo trackInfo) {
    this.outer.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public void onFailure(final String url, final int statusCode) {
    // Only BAD_STATUS_PAGE and NO_STATUS_PAGE keep the stream's URL in lastHtml, so it is not looked up again.
    // Every failure removes the progress dialog with a toast.
    if (statusCode == StreamMetadataTask.BAD_STATUS_PAGE || statusCode == StreamMetadataTask.NO_STATUS_PAGE) {
      this.outer.lastHtml = url;
    }
    this.outer.runOnUiThread(new Audio255532_TrackInfoFailure(this.outer));
  }
}
