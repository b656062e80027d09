package com.fennetro.quran.FaresAbbad;

import android.os.Environment;

/**
 * Decides whether downloads into the cache, and their deletion, may go ahead: only while storage
 * is mounted writable.
 */
public class ConnectionPolicy {
    public static boolean isAllowed() {
        // Read on every call, since storage can be unmounted at any time; read-only media does not
        // count as mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
