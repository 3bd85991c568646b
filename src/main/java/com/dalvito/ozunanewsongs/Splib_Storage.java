/*
 * Wraps a single Environment state check; MEDIA_MOUNTED_READ_ONLY and every other state count as
 * not writable.
 */
package com.dalvito.ozunanewsongs;

import android.os.Environment;

public class Splib_Storage
{
    // True while external storage is mounted for reading and writing.
    public static boolean isWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
