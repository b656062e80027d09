package com.fennetro.quran.FaresAbbad;

/**
 * What the episode list asks about each episode url: its cache status and its saved resume
 * position (-1 when none).
 */
public interface AdapterDataSource {
    CacheItem.CacheStatus getStatus(String key);

    /**
     * Returns -1 when no resume position is saved for key.
     */
    int getIndex(String key);
}
