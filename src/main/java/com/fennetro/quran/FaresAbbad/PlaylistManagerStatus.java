package com.fennetro.quran.FaresAbbad;

/**
 * Progress of the playlist manager, stored by name in its preferences so other components can
 * read it after the service has stopped.
 */
public enum PlaylistManagerStatus {
    /**
     * Stored by name: renaming a constant changes what saved preferences hold.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
