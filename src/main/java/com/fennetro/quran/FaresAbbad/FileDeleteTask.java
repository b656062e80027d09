package com.fennetro.quran.FaresAbbad;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onFileDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // No paths at all counts as failure, not as nothing to do.
        if (paths == null || paths.length == 0)
            return false;
        boolean success = true;
        for (String path : paths)
        {
            // A null or empty entry marks failure, but the remaining paths are still deleted.
            if (path == null || path.length() == 0)
            {
                success = false;
                continue;
            }
            File file = new File(path);
            // A file that is gone afterwards counts as deleted, even if it was already missing.
            if (!file.delete() && file.exists())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (callback != null)
            callback.onFileDeleted(result != null && result);
    }
}
