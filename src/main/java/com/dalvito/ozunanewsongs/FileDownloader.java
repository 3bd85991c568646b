/*
 * Background service that downloads a URI to a file path and reports the result through in-process
 * local broadcasts: downloading, progress, downloaded, cancelled and error. Each broadcast carries
 * the starting intent's extras. Downloads run one at a time in onHandleIntent on the IntentService
 * worker thread, and a full Wi-Fi lock is held during each transfer. Cancel intents are handled in
 * onStartCommand on the main thread. That handler sets the service's cancel flag and the current
 * progress listener's flag, and the listener hands its flag back to Downloader from onProgress.
 * fromUri and timestamp record the running download so that a cancel can be matched against it.
 */
package com.dalvito.ozunanewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    public static final String ACTION_CANCEL = "com.dalvito.ozunanewsongs.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.dalvito.ozunanewsongs.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.dalvito.ozunanewsongs.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.dalvito.ozunanewsongs.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_PROGRESS = "com.dalvito.ozunanewsongs.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.dalvito.ozunanewsongs.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_FROM_URI = "com.dalvito.ozunanewsongs.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dalvito.ozunanewsongs.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.dalvito.ozunanewsongs.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalvito.ozunanewsongs.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.dalvito.ozunanewsongs.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.dalvito.ozunanewsongs.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.dalvito.ozunanewsongs.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = "com.dalvito.ozunanewsongs.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.dalvito.ozunanewsongs.extra.TIMESTAMP";
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the most recently started download, set by onHandleIntent and compared
     * by onStartCommand when a cancel arrives.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when an argument is null or the transfer fails with an
     * IOException. Throws IllegalArgumentException if a directory target yields no guessable
     * filename.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent originalIntent)
    {
        if (fromUri != null && toPath != null)
        {
            File file = new File(toPath);

            if (file.isDirectory())
            {
                String filename = URLUtil.guessFileName(fromUri, null, null);

                if (filename == null)
                {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                file = new File(file, filename);
            }

            // With overwrite off and the file already present, nothing is downloaded and the
            // existing file is returned, which onHandleIntent still reports as downloaded.
            if (overwrite || !file.exists())
            {

                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try
                {
                    if (null != wifiLock)
                    {
                        // Not reference counted, so the single release in the finally block frees
                        // the lock.
                        wifiLock.setReferenceCounted(false);

                        try
                        {
                            wifiLock.acquire();
                        }
                        catch (UnsupportedOperationException exception)
                        {
                            // If acquiring fails, the download goes ahead without the lock.
                            exception.printStackTrace();
                        }
                    }

                    // Broadcasts report the resolved absolute path, including the guessed filename
                    // when a directory was given.
                    toPath = file.getAbsolutePath();

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_DOWNLOADING);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (originalIntent != null)
                    {
                        intent.putExtras(originalIntent.getExtras());
                    }

                    // These are put after the copied extras, so they override any values of the
                    // same keys from the original intent.
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(intent);

                    // Kept in a field so onStartCommand and onDestroy can flag the running
                    // transfer as cancelled from another thread.
                    progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                    Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                }
                catch (IOException exception)
                {
                    exception.printStackTrace();
                    sendError(fromUri, exception.getMessage(), originalIntent);

                    // Null suppresses the downloaded broadcast in onHandleIntent; the error
                    // broadcast has already gone out.
                    return null;
                }
                finally
                {
                    // Runs on success, IOException or any other exception, so the lock is never
                    // left held after this method.
                    if (null != wifiLock && wifiLock.isHeld())
                    {
                        wifiLock.release();
                    }
                }
            }
            return file;
        }
        return null;
    }

    private void sendCancelled(String fromUri, final Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
        {
            intent.putExtras(originalIntent);
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String message, final Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
        {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so onCreate must run before any
        // send.
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public void onDestroy()
    {
        // A transfer still running when the service is destroyed sees the listener flag on its
        // next progress callback.
        cancelled = true;

        if (progressListener != null)
        {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel was handled in onStartCommand; it is no download.
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }
        // Stored before the download starts so a cancel arriving on the main thread can be matched
        // to it.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is on unless the caller turns it off.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null)
        {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the file result, so a cancelled transfer that still returned a file is
        // reported as cancelled and not as downloaded.
        if (cancelled)
        {
            sendCancelled(fromUri, intent);
            return;
        }

        if (file != null)
        {
            String filename = file.getAbsolutePath();

            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null)
            {
                downloadedIntent.putExtras(intent.getExtras());
            }

            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, filename);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    /**
     * Listener of the most recently started download; it is replaced on each download and not
     * cleared afterwards.
     */
    private DownloadProgressListener progressListener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // download in progress instead of waiting behind it.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (action != null)
            {
                if (action.equals(ACTION_CANCEL))
                {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                    // A timestamp of 0 on either side skips the check. Otherwise a cancel stamped
                    // 900 is ignored while the current download was stamped 1000, so an old cancel
                    // for the same URI cannot stop a newer request.
                    boolean timestampOk = timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp;

                    // A cancel with no URI stops whatever is running; otherwise the URI must be
                    // non-empty and equal the current download's.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk))
                    {
                        cancelled = true;

                        if (progressListener != null)
                        {
                            progressListener.cancelled = true;
                        }

                        // The broadcast names the current download's URI, not the cancel intent's,
                        // which may be null.
                        sendCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }

        // The superclass queues every intent, cancels included; onHandleIntent then skips the
        // cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadProgressListener implements Downloader.DownloadCallback
    {
        boolean cancelled;

        private long totalBytes;

        private String fromUri;

        private Intent originalIntent;

        DownloadProgressListener(String fromUri, final Intent originalIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize()
        {
            // Returns the larger of 5% of the total and 2 MiB. A 100 MiB total gives 5 MiB, a 10
            // MiB total gives 2 MiB, and before setTotalBytes is called the total is 0, which
            // gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        // Returns true when the download should stop.
        @Override
        public final boolean onProgress(long progressBytes)
        {
            // No progress broadcast is sent once cancelled; the flag is still returned to the
            // caller.
            if (!cancelled)
            {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null)
                {
                    intent.putExtras(originalIntent.getExtras());
                }

                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }
    }
}
