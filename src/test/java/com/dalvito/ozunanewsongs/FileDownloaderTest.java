/*
 * Runs FileDownloader against a local HTTP server and records its local broadcasts, checking event
 * order, the extras passed back, overwrite handling, refused content types, HTTP and parameter
 * errors, and cancellation. handle() runs one intent synchronously in a fresh IntentService and
 * then idles the main looper to deliver the broadcasts. The cancel test instead runs the download
 * on its own thread, so a cancel can arrive mid-transfer. /song.mp3 sends its body in two writes
 * and, when the URI has a query, holds after the first KiB until resume is released.
 */
package com.dalvito.ozunanewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    /**
     * 3 MiB, filled with the byte 7 in setUp; the whole length is reported back as the progress
     * byte count.
     */
    static final byte[] SONG = new byte[3 * 1024 * 1024];

    HttpServer server;
    String base;
    File dir;
    final List<Intent> received = new ArrayList<>();
    final CountDownLatch requestStarted = new CountDownLatch(1);
    final CountDownLatch resume = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception
    {
        Arrays.fill(SONG, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(SONG, 0, 1024);
                out.flush();
                // Counted down after the first KiB is flushed, which tells the cancel test that
                // the transfer has begun.
                requestStarted.countDown();
                if (exchange.getRequestURI().getQuery() != null)
                {
                    resume.await(10, TimeUnit.SECONDS);
                }
                out.write(SONG, 1024, SONG.length - 1024);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        });
        // A small text/html page, used to show that a refused MIME type ends in an error without
        // leaving a file behind.
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("hi".getBytes());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Downloads go into the application's cache directory.
        dir = RuntimeEnvironment.getApplication().getCacheDir();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED})
        {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    Intent request(String uri, String toPath)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        // An unrelated extra, checked on every broadcast to show that the request's extras are
        // passed back.
        intent.putExtra("KEY", "caller");
        return intent;
    }

    void handle(Intent intent)
    {
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> actions()
    {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
        {
            // Keeps only the text after the last dot of each action, such as DOWNLOADING.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Test
    public void downloadsIntoAFolderUnderTheNameFromTheUrl() throws Exception
    {
        // toPath is a folder here, so the file name comes from the URL: song.mp3 inside dir.
        handle(request(base + "/song.mp3", dir.getPath()));

        File file = new File(dir, "song.mp3");
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        for (Intent intent : received)
        {
            assertEquals("caller", intent.getStringExtra("KEY"));
            assertEquals(base + "/song.mp3", intent.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        }
        assertEquals(file.getAbsolutePath(), received.get(3).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // The second PROGRESS reports all 3 * 1024 * 1024 = 3145728 bytes.
        assertEquals(SONG.length, received.get(2).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void anExistingFileIsKeptWithoutOverwrite() throws Exception
    {
        File file = new File(dir, "kept.mp3");
        Files.write(file.toPath(), new byte[] {1, 2});
        Intent intent = request(base + "/song.mp3", file.getPath());
        // With OVERWRITE false and an existing target, only DOWNLOADED is broadcast, and the two
        // bytes stay as they were.
        intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);

        handle(intent);

        assertEquals(Arrays.asList("DOWNLOADED"), actions());
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void refusedTypesHttpErrorsAndMissingParametersEndInError()
    {
        Intent refused = request(base + "/page.html", new File(dir, "page").getPath());
        refused.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        handle(refused);
        // No context serves /missing.mp3, so the JDK server answers 404.
        handle(request(base + "/missing.mp3", new File(dir, "missing").getPath()));
        handle(request(null, dir.getPath()));

        // The first broadcast, the opening one of the refused request, is skipped. Next come that
        // request's ERROR, the 404 request's DOWNLOADING and ERROR, and the null URI's ERROR,
        // which has no DOWNLOADING before it.
        assertEquals(Arrays.asList("ERROR", "DOWNLOADING", "ERROR", "ERROR"), actions().subList(1, 5));
        assertTrue(received.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertTrue(received.get(3).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                received.get(4).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertFalse(new File(dir, "page").exists());
    }

    @Test
    public void cancelOfTheRunningUriEndsInCancelled() throws Exception
    {
        // The query makes the server hold the response after the first KiB until resume is counted
        // down.
        String uri = base + "/song.mp3?slow";
        Intent download = request(uri, new File(dir, "slow.mp3").getPath());
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(download));
        worker.start();
        assertTrue(requestStarted.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        // The cancel names the running URI and goes to the same instance with start id 2 while the
        // worker is still blocked.
        service.onStartCommand(cancel, 0, 2);
        resume.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(actions().contains("CANCELLED"));
        assertFalse(actions().contains("DOWNLOADED"));
        // No slow.mp3 is left in the folder after the cancel.
        assertFalse(new File(dir, "slow.mp3").exists());

        // A cancel without extras cancels whatever runs
        received.clear();
        // The earlier download has ended, yet a cancel with no FROM_URI still broadcasts exactly
        // one CANCELLED.
        service.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("CANCELLED"), actions());
    }
}
