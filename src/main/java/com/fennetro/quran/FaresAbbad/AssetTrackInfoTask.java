/*
 * Reads the tags of a packaged asset on a background thread and hands the four strings to the
 * listener on the main thread. The tag reading and retriever release are shared with
 * UrlTrackInfoTask.
 */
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
        // Only the first descriptor is used; an empty call yields four empty strings.
        final AssetFileDescriptor descriptor = descriptors != null && descriptors.length > 0 ? descriptors[0] : null;
        if (descriptor == null) {
            return new String[]{"", "", "", ""};
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length restrict reading to this asset's bytes, since an asset
            // descriptor can point into a larger packaged file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return UrlTrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new String[]{"", "", "", ""};
        } finally {
            // Runs on success and failure alike; the descriptor is closed here, so the caller must
            // not use it after execute.
            UrlTrackInfoTask.release(retriever);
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
            // Indexes 0 to 3 are always present, because every path in doInBackground returns a
            // four-element array.
            this.listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
