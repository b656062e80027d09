package com.fennetro.quran.FaresAbbad;

/**
 * How the episode screen's Play treats a remote episode: stream it, or download it into the cache
 * first. Stored by name under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    /**
     * Stored by name: renaming a constant breaks preferences already saved under the old name.
     */
    STREAM,
    DOWNLOAD
}
