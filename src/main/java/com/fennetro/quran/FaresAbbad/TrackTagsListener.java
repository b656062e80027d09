package com.fennetro.quran.FaresAbbad;

/**
 * Receives the tags read by AssetTrackInfoTask or UrlTrackInfoTask on the main thread. Tags
 * that could not be read are empty strings.
 */
public interface TrackTagsListener {
    /**
     * The arguments come in readTags order: title, artist, album, year.
     */
    void onTagsLoaded(String title, String artist, String album, String year);
}
