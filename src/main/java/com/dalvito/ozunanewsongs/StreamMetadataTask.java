/*
 * doInBackground fetches the status page on the stream URL's host, strips its tags and parses
 * seven comma-separated fields into a TrackInfo. Each failure path records a code in the status
 * field instead. onPostExecute then passes the callback either the figures or the URL together
 * with that code. Because url and status are written in the background and read afterwards, one
 * instance serves exactly one lookup.
 */
package com.dalvito.ozunanewsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's listener figures from its server's status page (/7.html: current
 * listeners, status, peak, max, unique listeners, bitrate, song title).
 */
public class StreamMetadataTask extends MetadataTask<String, TrackInfo> {

    // Failure codes: the server answers without a status page, cannot be reached, or its status
    // page does not hold the figures
    public static final int NO_STATUS_PAGE = -1;
    public static final int UNREACHABLE = -2;
    public static final int BAD_STATUS_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Receives the figures, or the stream's URL and a failure code.
     */
    public interface ItemCallback {

        void onTrackInfo(TrackInfo trackInfo);

        void onFailure(String url, int status);
    }

    private final ItemCallback callback;

    private String url;

    private int status;

    public StreamMetadataTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first URL is used.
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The servers send the stream itself, not the page, to clients that are no browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any answer other than 200 counts as having no status page, and the body is never
                // read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    status = NO_STATUS_PAGE;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    page.write(buffer, 0, n);
                }
                in.close();
                // ISO-8859-1 maps every byte to one char, so decoding cannot fail whatever the
                // page holds.
                TrackInfo info = parse(page.toString("ISO-8859-1"));
                if (info == null) {
                    status = BAD_STATUS_PAGE;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // This also covers a malformed stream URL (MalformedURLException is an IOException)
            // and connect or read timeouts.
            status = UNREACHABLE;
            return null;
        }
    }

    private static TrackInfo parse(String html) {
        // Removes every tag, then splits into at most 7 pieces so that commas inside the song
        // title stay in the last field. For example, "<body>3,1,9,32,5,128,A, B</body>" gives 3,
        // 1, 9, 32, 5, 128 and "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // The field order matches the TrackInfo constructor. The six numbers are trimmed
            // before parsing, but the title is kept as it is, spaces included.
            return new TrackInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // A null result always comes with a status code set in doInBackground.
        if (trackInfo != null) {
            callback.onTrackInfo(trackInfo);
        } else {
            callback.onFailure(url, status);
        }
    }
}
