package com.fennetro.quran.FaresAbbad;

/**
 * Receives the result of a ShoutcastStatsTask on the main thread. The stats are null when the
 * status page could not be fetched or read.
 */
public interface ShoutcastStatsListener {
    /**
     * Not called when the task was cancelled.
     */
    void onStatsLoaded(ShoutcastStats shoutcastStats);
}
