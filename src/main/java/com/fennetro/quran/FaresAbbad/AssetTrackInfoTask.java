package com.fennetro.quran.FaresAbbad;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of a bundled asset. The listener always hears
 * back (with empty tags when they cannot be read) unless the task was cancelled.
 */
public class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, String[]> implements CancellableTask {
    private final TrackTagsListener listener;

    public AssetTrackInfoTask(final TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(final AssetFileDescriptor... descriptors) {
        final AssetFileDescriptor descriptor = descriptors != null && descriptors.length > 0 ? descriptors[0] : null;
        if (descriptor == null) {
            return new String[]{"", "", "", ""};
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new String[]{"", "", "", ""};
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final String[] tags) {
        if (this.listener != null) {
            this.listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }

    // {title, artist, album, year}; missing tags are "".
    private static String[] readTags(final MediaMetadataRetriever retriever) {
        final String title = firstTag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String artist = firstTag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        final String album = firstTag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = firstTag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year.length() == 0) {
            // The DATE tag looks like "20190321T000000.000Z"; its first four digits are the year.
            final String date = firstTag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            year = date.length() >= 4 && date.substring(0, 4).matches("\\d{4}") ? date.substring(0, 4) : "";
        }
        return new String[]{title, artist, album, year};
    }

    private static String firstTag(final MediaMetadataRetriever retriever, final int... keys) {
        for (final int key : keys) {
            final String value = retriever.extractMetadata(key);
            if (value != null && value.trim().length() > 0) {
                return value.trim();
            }
        }
        return "";
    }

    private static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Newer platforms declare IOException here; nothing more can be done with it.
            e.printStackTrace();
        }
    }
}
