/*
 * Runs on the IntentService worker thread. onHandleIntent reads the item, asset folder and sound
 * type from the intent, and copy writes the track's bytes into the matching public directory. The
 * copy's path is then inserted into the media store, and the returned URI becomes the system
 * default for that type. Any IOException or RuntimeException along the way turns the result into
 * ERROR, carrying the exception's text. Either intent is sent through LocalBroadcastManager, so
 * only receivers inside this app see it.
 */
package com.dalvito.ozunanewsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to external storage, adds it to the media store and makes it the default
 * ringtone, notification or alarm sound (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
 * TYPE_ALARM). Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.dalvito.ozunanewsongs.SetRingtoneService.";

    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    public static final String ERROR_MESSAGE = "com.dalvito.ozunanewsongs.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing extra falls back to the ringtone type.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the success intent and is replaced only in the catch, so reaching the
        // broadcast without an exception always reports RINGTONE_SET.
        Intent result = new Intent(RINGTONE_SET);
        try {
            File file = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The guess uses only the file name's extension; an unknown extension gives null, so
            // the wildcard audio type is stored instead.
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // For the three known types exactly one flag is true. Any other type value sets none
            // of them, even though copy still writes the file into the ringtones directory.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
                    values);
            // A null URI means nothing was inserted; throwing here keeps the default unchanged and
            // sends the failure down the ERROR path.
            if (uri == null) {
                throw new IOException("The media store did not take " + file);
            }
            // A RuntimeException from this call or from the insert is caught below and reported,
            // like an I/O failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ERROR).putExtra(ERROR_MESSAGE, e.toString());
        }
        // IntentFilter matching requires every category of the intent to be listed in the filter,
        // so receivers must include CATEGORY_DEFAULT to get this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the public directory of its sound type and returns the copy.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification map to their own directories; every other type value, the
        // ringtone type included, lands in Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The directory is created only when it is missing; failing to create it stops the copy
        // before any stream is opened.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        String path = item.path;
        // Keeps the part after the last slash, so "a/b/morning.wav" gives "morning.wav". A path
        // without a slash gives lastIndexOf -1, and substring(0) then uses it whole. An existing
        // file of that name is overwritten.
        File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
        InputStream in;
        // Assets are resolved under the folder through Playlist.assetPath, paths containing "://"
        // are opened as URLs, and everything else is read as a local file.
        if (item.isAsset()) {
            in = getAssets().open(Playlist.assetPath(folder, path));
        } else if (path.contains("://")) {
            in = new URL(path).openStream();
        } else {
            in = new FileInputStream(path);
        }
        // The nested finally blocks close the output before the input, and still close the input
        // when the output file cannot be opened.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 only at end of stream, so the loop copies chunks of up to 8192
                // bytes until then.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }
}
