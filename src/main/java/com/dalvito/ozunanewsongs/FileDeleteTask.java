/*
 * An AsyncTask that deletes the first path given to execute() off the main thread and passes
 * File.delete()'s result to the callback on the main thread.
 */
package com.dalvito.ozunanewsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and tells the callback whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // False both when the file does not exist and when it cannot be removed; any further paths
        // are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean ok)
    {
        callback.onDeleted(ok);
    }
}
