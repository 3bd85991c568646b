/*
 * Drives AudioCacheService end to end under Robolectric against a local HTTP server that serves a
 * short fixed song, checking downloads, cache hits, errors, cancels, deletes and saved cache
 * files. Each test sends intents straight to the service's onStartCommand. host() then runs every
 * service that was started, one IntentService per intent, and idles the main looper so local
 * broadcasts reach the receiver, which records them in received. Helpers read the last broadcast
 * of an action and the service's cached path. The cache names one.dat and two.dat are unregistered
 * after each test, so later tests start without them.
 */
package com.dalvito.ozunanewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix shared by every action, broadcast and extra name the tests build; each name is made
     * by concatenating this prefix with the rest.
     */
    static final String PREFIX = "com.dalvito.ozunanewsongs.";
    /**
     * Body served for every path except /missing.mp3; its bytes are compared with the cached file.
     */
    static final byte[] SONG = "a short song".getBytes();

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();
    /**
     * Every service built by newService, kept so tearDown can destroy each one, including the
     * replacement a test makes to act as a new process.
     */
    final List<AudioCacheService> services = new ArrayList<>();
    /**
     * Counts HTTP requests of any path, so a cache hit can be shown to fetch nothing.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * Released once the server has flushed the first byte of a response, which tells a test that a
     * download is under way.
     */
    final CountDownLatch requestStarted = new CountDownLatch(1);
    /**
     * Holds /slow.mp3 responses after their first byte until counted down or ten seconds pass,
     * keeping a download running while a cancel is sent.
     */
    final CountDownLatch resume = new CountDownLatch(1);
    final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };
    HttpServer server;
    String base;
    AudioCacheService service;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port; base below is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // /missing.mp3 answers 404 with no body, giving the downloader an HTTP error to
            // report.
            if (exchange.getRequestURI().getPath().equals("/missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Content-Length is the full song, but the body goes out in two writes: one byte, a
            // flush, then the rest.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 1);
                out.flush();
                requestStarted.countDown();
                if (exchange.getRequestURI().getPath().equals("/slow.mp3")) {
                    resume.await(10, TimeUnit.SECONDS);
                }
                out.write(SONG, 1, SONG.length - 1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The cached path asserted in the tests lies under the external storage directory, so
        // storage is reported as mounted before the service is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // received keeps delivery order, so last() finds the most recent broadcast of each action.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = newService();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
        // LocalBroadcastManager outlives the test: the receivers leave it with their services.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (AudioCacheService created : services) {
            // onDestroy is called directly because the services were only created through their
            // controllers and never destroyed by them.
            created.onDestroy();
        }
        for (String name : new String[] {"one.dat", "two.dat"}) {
            // Unregisters both cache names the tests use, so a registration made in one test is
            // not seen by the next.
            AudioCacheService.registerCache(name, null);
        }
    }

    @SuppressWarnings("unchecked")
    AudioCacheService newService()
    {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(created);
        // Returns the instance the binder refers to rather than the created object; the cast
        // assumes onBind returns an AudioBinder for this service type.
        return ((AudioBinder<AudioCacheService>) created.onBind(new Intent())).serviceRef.get();
    }

    void send(String action, String uri)
    {
        // An explicit intent naming AudioCacheService that carries only the action and the
        // FROM_URI extra; it is handed to onStartCommand with start id 1 instead of going through
        // startService.
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app,
                AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        service.onStartCommand(intent, 0, 1);
    }

    // Runs the services that the code started, one intent each, as the host would, and delivers
    // the local broadcasts on the main looper.
    @SuppressWarnings("unchecked")
    void host() throws Exception
    {
        // Idles first, so broadcasts already posted are delivered before the queued services run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Drains the started-service queue until it is empty, so a service started while an intent
        // is being handled also runs in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> type = (Class<? extends IntentService>)
                    Class.forName(intent.getComponent().getClassName());
            // Each intent gets a fresh IntentService instance that handles it synchronously on
            // this thread.
            Robolectric.buildIntentService(type, intent).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Intent last(String action)
    {
        // Scans all of received and keeps the latest match; the result is null when no broadcast
        // of that action arrived.
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    String download(String name) throws Exception
    {
        // Sends DOWNLOAD, runs the started services to completion and returns the path the service
        // now maps the URI to.
        send("DOWNLOAD", base + "/" + name);
        host();
        return service.getCachedPath(base + "/" + name);
    }

    // A DOWNLOAD with AUTOPLAY and a PendingIntent that broadcasts "autoplay".
    void sendAutoplayDownload(String uri)
    {
        Intent download = new Intent(PREFIX + "AudioCache.action.DOWNLOAD");
        download.putExtra(PREFIX + "extra.FROM_URI", uri);
        download.putExtra(PREFIX + "extra.AUTOPLAY", true);
        // When this PendingIntent fires, its broadcast shows up among the application's broadcast
        // intents, not in received, which only takes local broadcasts.
        download.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0,
                new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(download, 0, 1);
    }

    @Test
    public void downloadFetchesANewUriIntoTheCacheAndSendsTheAutoplayIntent() throws Exception
    {
        String uri = base + "/song.mp3";
        sendAutoplayDownload(uri);
        host();

        String path = service.getCachedPath(uri);
        // Expected location: the package's cache folder under external storage, with the last
        // segment of the URI as the file name.
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dalvito.ozunanewsongs/cache/song.mp3").getPath(), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(service.isDownloaded(uri));
        assertEquals(path, last("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        // The PendingIntent was fired: its broadcast is the first global broadcast the application
        // recorded.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadOfACachedUriWhoseFileExistsFetchesNothing() throws Exception
    {
        String path = download("song.mp3");

        // A second request for the same URI after the file exists. Only the main looper is idled,
        // so any service this started would still sit in the queue checked below.
        send("DOWNLOAD", base + "/song.mp3");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, requests.get());
        // A cache hit also leaves the service out of the foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void entriesRecordedBeforeAFileIsCurrentStayWithTheFirstCurrentFile() throws Exception
    {
        String path = download("song.mp3");

        // Making one.dat current after the download must keep the entry that was already recorded.
        service.setCurrentFile("one.dat");
        host();

        assertTrue(service.isDownloaded(base + "/song.mp3"));
        assertEquals(path, service.getCachedPath(base + "/song.mp3"));
    }

    @Test
    public void aFailedDownloadEndsInError() throws Exception
    {
        download("missing.mp3");

        assertEquals(CacheItem.CacheItemState.ERROR,
                service.getCacheItem(base + "/missing.mp3").state);
        // AudioCacheService passes the downloader's message in the FILE extra.
        assertTrue(last("ERROR").getStringExtra(PREFIX + "extra.FILE").contains("404"));
    }

    @Test
    public void cancelDownloadOfARunningDownloadEndsInCancelled() throws Exception
    {
        String uri = base + "/slow.mp3";
        send("DOWNLOAD", uri);
        // The DOWNLOAD made the service start a FileDownloader. Its intent is taken from the queue
        // and handled on a separate thread, because /slow.mp3 blocks until resume is counted down.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader =
                Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits for the first byte to be sent, so the cancel arrives while the download is
        // running; idling then delivers the broadcasts posted so far.
        assertTrue(requestStarted.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        service.cancelDownload(uri);
        // cancelDownload queues a cancel intent. It goes to onStartCommand of the same downloader
        // instance with start id 2, so it reaches the running download.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the server finish the response, so the worker thread can return and be joined.
        resume.countDown();
        worker.join(10000);
        // Time for the downloader's own worker thread to take the cancel intent, if it would.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheItemState.CANCELLED, service.getCacheItem(uri).state);
        assertNull(last("ERROR"));
        assertNull(last("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        String path = download("song.mp3");

        send("DELETE", base + "/song.mp3");
        // Polls up to 100 times, 10 ms apart and idling the looper each time, until DELETED
        // arrives; if it never does, last returns null and the next line throws.
        for (int i = 0; i < 100 && last("DELETED") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(path, last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(base + "/song.mp3"));
    }

    @Test
    public void aSavedCacheIsLoadedBackByANewService() throws Exception
    {
        String uri = base + "/song.mp3";
        // one.dat is current before the download, so the new entry belongs to that cache file.
        service.setCurrentFile("one.dat");
        String path = download("song.mp3");
        Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE");
        save.putExtra(PREFIX + "extra.FILENAME", "one.dat");
        // SAVE_CACHE naming one.dat is sent directly with start id 2; host runs whatever it
        // started and delivers SAVED.
        service.onStartCommand(save, 0, 2);
        host();
        assertEquals("one.dat", last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

        // A new process: nothing registered, a new service.
        AudioCacheService.registerCache("one.dat", null);
        // LOAD_CACHE reads one.dat back into the replacement service, and one.dat is made current
        // only afterwards; the entry must still be pinned, DOWNLOADED and at its old path.
        service = newService();
        Intent load = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE");
        load.putExtra(PREFIX + "extra.FILENAME", "one.dat");
        service.onStartCommand(load, 0, 1);
        host();
        service.setCurrentFile("one.dat");

        CacheItem item = service.getCacheItem(uri);
        assertEquals(uri, item.cacheKey);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertEquals(path, service.getCachedPath(uri));
    }

    @Test
    public void setCurrentFileSavesTheOldFileAndLoadCacheMergesAnotherFileOnce() throws Exception
    {
        String song = base + "/song.mp3";
        String other = base + "/other.mp3";
        service.setCurrentFile("one.dat");
        String oldPath = download("song.mp3");
        download("other.mp3");

        // Cleared so that SAVED, LOADED and DELETED below come only from the switch and the merge.
        received.clear();
        // Switching to two.dat saves one.dat and leaves other.mp3 unknown to the new current file;
        // song.mp3 is then fetched again to a new path.
        service.setCurrentFile("two.dat");
        host();
        assertEquals("one.dat", last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertFalse(service.isDownloaded(other));
        String newPath = download("song.mp3");

        // The current entries stay; the file that one.dat gave the same URI is deleted.
        service.loadCache("one.dat");
        host();
        // Waits up to about a second for both the DELETED broadcast and the removal of one.dat
        // from the files directory.
        for (int i = 0; i < 100 && (last("DELETED") == null
                || app.getFileStreamPath("one.dat").exists()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("one.dat", last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service.isDownloaded(other));
        assertEquals(newPath, service.getCachedPath(song));
        assertEquals(oldPath, last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(oldPath).exists());
        assertFalse(app.getFileStreamPath("one.dat").exists());

        // After the merge one.dat no longer exists, and loading it a second time starts no
        // service.
        service.loadCache("one.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForACacheFileThatIsNotCurrentIsRecordedThroughTheUpdater()
            throws Exception
    {
        String uri = base + "/song.mp3";
        service.setCurrentFile("one.dat");
        host();
        // The download is queued while one.dat is current, but host runs it only after two.dat has
        // become current.
        sendAutoplayDownload(uri);
        service.setCurrentFile("two.dat");
        host();

        assertFalse(service.isDownloaded(uri));
        // The result went into one.dat on disk, read back with AudioCacheMap.read, and not into
        // the new current map.
        AudioCacheMap saved = AudioCacheMap.read(app, "one.dat");
        assertTrue(saved.isDownloaded(uri));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, saved.getState(uri));
        assertEquals(saved.getCachedPath(uri), last("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue(new File(saved.getCachedPath(uri)).exists());
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
