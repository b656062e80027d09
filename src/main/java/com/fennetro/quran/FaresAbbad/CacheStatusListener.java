package com.fennetro.quran.FaresAbbad;

/**
 * Told when the state of a cache entry changes.
 */
public interface CacheStatusListener
{
    /**
     * Receives the key the entry is tracked under, together with its new status.
     */
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
