/*
 * Fetches a URL into a file over HttpURLConnection. It rejects responses other than 200 and any
 * MIME type in the given set, then copies the body in 8 KB reads. The callback supplies the chunk
 * size, learns the Content-Length, and gets the running byte count each time another chunk has
 * arrived; returning true stops the copy and deletes the file. The connection is disconnected even
 * when an exception escapes.
 */
package com.dalvito.ozunanewsongs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL over HTTP into a file and reports its progress after each chunk.
 */
public class Downloader
{
    public interface DownloadCallback
    {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        // Returns true when the download should stop.
        boolean onProgress(long progressBytes);
    }

    public static void download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        try
        {
            if (acceptHeader != null)
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + " for " + url);
            }

            String contentType = connection.getContentType();

            if (contentType != null && unacceptableMimeTypes != null)
            {
                // Drops parameters, so "audio/mpeg; charset=x" is looked up as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();

                if (unacceptableMimeTypes.contains(mimeType))
                {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                }
            }

            // getContentLength() gives -1 when the server sends no length, so the callback must
            // handle an unknown total.
            callback.setTotalBytes(connection.getContentLength());

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            boolean stopped = false;

            try
            {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // The first report comes after at least one chunk has been read. With a chunk size
                // of 100000 and full 8192-byte reads, it fires at 106496 bytes and sets the next
                // threshold to 206496.
                long nextReport = callback.getChunkSize();
                int count;

                while (!stopped && (count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    if (progressBytes >= nextReport)
                    {
                        stopped = callback.onProgress(progressBytes);
                        nextReport = progressBytes + callback.getChunkSize();
                    }
                }

                // A final report with the full count, so the last bytes are reported even when
                // they fell short of a threshold; its return value is ignored.
                if (!stopped)
                {
                    callback.onProgress(progressBytes);
                }
            }
            finally
            {
                // Runs even when a read or write throws. The partial file then stays, because only
                // a stop deletes it.
                out.close();
                in.close();
            }

            // A stopped download leaves no partial file behind.
            if (stopped)
            {
                to.delete();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
