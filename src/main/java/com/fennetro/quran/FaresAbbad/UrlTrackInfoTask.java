package com.fennetro.quran.FaresAbbad;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a remote url or a local file path. The
 * listener always hears back (with empty tags when they cannot be read) unless the task was
 * cancelled.
 */
public class UrlTrackInfoTask extends AsyncTask<String, Void, String[]> implements CancellableTask {
    private final TrackTagsListener listener;

    public UrlTrackInfoTask(final TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(final String... urls) {
        // Missing or empty input still reports four empty tags.
        final String url = urls != null && urls.length > 0 ? urls[0] : null;
        if (url == null || url.length() == 0) {
            return new String[]{"", "", "", ""};
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            final String scheme = Uri.parse(url).getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // Remote urls use the overload that takes request headers, here none.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else if ("file".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(Uri.parse(url).getPath());
            } else {
                retriever.setDataSource(url);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new String[]{"", "", "", ""};
        } finally {
            // Runs on every path, so the retriever is always released.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(final String[] tags) {
        if (this.listener != null) {
            // The array always has four entries, because every path in doInBackground returns
            // four.
            this.listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }

    // {title, artist, album, year}; missing tags are "". Shared with AssetTrackInfoTask.
    static String[] readTags(final MediaMetadataRetriever retriever) {
        final String title = firstTag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        // Falls back to album artist, then author, when the artist tag is empty.
        final String artist = firstTag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        final String album = firstTag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = firstTag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year.length() == 0) {
            // The DATE tag looks like "20190321T000000.000Z"; its first four digits are the year.
            final String date = firstTag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            // "20190321T000000.000Z" gives "2019". A date that does not start with four digits
            // gives "".
            year = date.length() >= 4 && date.substring(0, 4).matches("\\d{4}") ? date.substring(0, 4) : "";
        }
        return new String[]{title, artist, album, year};
    }

    private static String firstTag(final MediaMetadataRetriever retriever, final int... keys) {
        for (final int key : keys) {
            final String value = retriever.extractMetadata(key);
            // A value that is only spaces counts as missing.
            if (value != null && value.trim().length() > 0) {
                return value.trim();
            }
        }
        return "";
    }

    static void release(final MediaMetadataRetriever retriever) {
        try {
            // Failures are swallowed, so a release in a finally block never replaces the real
            // result.
            retriever.release();
        } catch (Exception e) {
            // Newer platforms declare IOException here; nothing more can be done with it.
            e.printStackTrace();
        }
    }
}
