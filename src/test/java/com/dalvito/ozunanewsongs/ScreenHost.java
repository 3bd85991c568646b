/*
 * Plays the part of the Android host under Robolectric. The constructor installs its hooks, so it
 * must be built before any screen starts; launch() then builds a screen from its launcher entry
 * and calls run(), which drains the main looper and hands each started service its intent until
 * none is left. Ordinary services are made once and kept in a map, so bindService, audioService()
 * and started intents all reach one AudioService, while each IntentService intent gets a fresh
 * instance handled on the calling thread. stop() destroys the open screens, the cached services
 * and the stream server.
 */
package com.dalvito.ozunanewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Android host's part under Robolectric, for the tests and the app's start (AppStart): it
 * starts the screens from the manifest's launcher entries, hands a bound client the running
 * AudioService, delivers the intents the app starts services with, runs AsyncTasks at once,
 * gives MediaPlayer every data source (a three-minute track), keeps a media store, and runs the stand-in stream
 * server on the port of the stream_server_url setting.
 */
final class ScreenHost {

    /**
     * 180000 ms, the three-minute length every data source reports.
     */
    static final int TRACK_MILLIS = 180000;

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * One instance per service class, created on first use by service().
     */
    private final Map<Class<?>, Service> services = new HashMap<>();

    /**
     * Every screen launched, so stop() can close those still open.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Null until startStreamServer() is called.
     */
    private HttpServer streamServer;

    /**
     * The media store's part of the host: keeps the rows inserted and answers their MIME type.
     */
    public static class MediaStoreProvider extends ContentProvider {

        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids count from 1: the first insert gets id 1, the second id 2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Undoes that numbering: id 2 reads rows.get(1).
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The provider keeps rows only for getType; query, update and delete have no effect.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    ScreenHost() {
        // Registered under the media store's authority, so the app's media store calls reach this
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Every source reports a 180000 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Each AsyncTask runs on the calling thread as soon as it is executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An asset's data source is known by where it starts in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The binder comes from the cached AudioService, created here, so a bound client and
        // audioService() share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent()));
    }

    void startStreamServer() throws Exception {
        // Only the port of the setting's URL is used.
        streamServer = StreamServer.start(new URL(app.getString(R.string.stream_server_url)).getPort());
    }

    /**
     * Closes the screens and services, so nothing of them outlives the run (LocalBroadcastManager
     * does: it is one for the whole JVM).
     */
    void stop() {
        for (ActivityController<?> screen : screens) {
            // Screens a test has already destroyed are left alone.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        for (Service service : services.values()) {
            // Called directly, since these services were built outside any controller that would
            // destroy them.
            service.onDestroy();
        }
        stopStreamServer();
    }

    void stopStreamServer() {
        if (streamServer != null) {
            // Stops at once, giving open exchanges no delay.
            streamServer.stop(0);
        }
    }

    /**
     * The data source under which MediaPlayer and MediaMetadataRetriever see the asset.
     */
    String assetSource(String path) {
        try {
            // The same string the constructor's transform produces, so a test can compare it with
            // the source MediaPlayer was given.
            return "asset@" + app.getAssets().openFd(path).getStartOffset();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    AudioService audioService() {
        return (AudioService) service(AudioService.class);
    }

    private Service service(Class<? extends Service> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate once; later calls reuse this instance.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return service;
    }

    /**
     * The manifest's launcher entries, as a launcher lists them.
     */
    List<Intent> launcherIntents() {
        // Limited to this app's package.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<Intent> intents = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            // A copy of the query intent aimed at the entry, with the new-task flag a launcher
            // adds.
            intents.add(new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return intents;
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> launch(Intent launchIntent) throws ClassNotFoundException {
        Class<T> screen = (Class<T>) Class.forName(launchIntent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, launchIntent).setup();
        screens.add(controller);
        // Finishes the work the screen set off while opening before the caller looks at it.
        run();
        return controller;
    }

    <T extends Activity> ActivityController<T> launch(Class<T> screen) throws ClassNotFoundException {
        return launch(launcherIntent(screen));
    }

    Intent launcherIntent(Class<?> screen) {
        for (Intent intent : launcherIntents()) {
            if (intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        throw new AssertionError(screen + " is no launcher entry");
    }

    /**
     * Runs the main thread and the services the app started until nothing is left to do.
     */
    void run() {
        // Idled first so pending main-thread work can start its services.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes the next started intent off the queue, so a service started while
        // another is handled is picked up by this same loop.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
             intent = shadowOf(app).getNextStartedService()) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(type)) {
                    // The method must be declared on that class itself; an inherited one is not
                    // found and surfaces as an AssertionError.
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    // A fresh, created instance per intent, and onHandleIntent runs on this thread
                    // rather than a worker.
                    handle.invoke(Robolectric.buildService(type).create().get(), intent);
                } else {
                    // Ordinary services share the cached instance.
                    service(type).onStartCommand(intent, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // Delivers what the service posted or broadcast before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
