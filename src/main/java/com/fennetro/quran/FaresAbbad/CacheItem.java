package com.fennetro.quran.FaresAbbad;

import android.content.Context;

/**
 * One entry of the audio cache.
 */
public class CacheItem
{
    /**
     * Each status carries a string resource, so its label is resolved per context and follows the
     * current locale.
     */
    public enum CacheStatus
    {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int textId;

        CacheStatus(int textId)
        {
            this.textId = textId;
        }

        public String getDisplayText(Context context)
        {
            return context.getString(textId);
        }
    }

    /**
     * A fresh entry starts as NONE until a status is assigned.
     */
    public CacheStatus status = CacheStatus.NONE;
    /**
     * File name inside the app's files dir (as getFileStreamPath takes it), never a path.
     */
    public String filePath = "";
    /**
     * A retained entry holds a downloaded file and is never evicted.
     */
    public boolean retained;
    /**
     * Resume position in ms, -1 for none.
     */
    public int index = -1;
    public String partialPath = "";

    // A new, untracked entry; each call returns its own instance, so callers may change it freely.
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
