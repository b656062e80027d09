package com.fennetro.quran.FaresAbbad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HttpURLConnection helpers for the downloaders.
 */
public final class HttpDownloads
{
    public interface ProgressCallback
    {
        /**
         * Called once before the transfer, with the content length (0 when unknown).
         */
        void setTotalBytes(long totalBytes);

        /**
         * Number of bytes between two onProgress calls.
         */
        int getBufferSize();

        /**
         * @return true to stop the transfer; the partial file is then deleted
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * Caps the buffer so a large getBufferSize() does not allocate that much at once.
     */
    private static final int MAX_READ_SIZE = 64 * 1024;
    // Same suffix AudioCacheMap.createPartialPath uses.
    private static final String PARTIAL_SUFFIX = ".part";

    private HttpDownloads()
    {
    }

    /**
     * Opens a GET connection (redirects are followed); error statuses are left for the caller.
     *
     * @param userAgent null keeps the default user agent
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException
    {
        URLConnection opened = new URL(url).openConnection();
        // Schemes such as file: yield a non-http connection and are refused; https passes as a
        // subclass.
        if (!(opened instanceof HttpURLConnection))
            throw new IOException("Not an http url: " + url);
        HttpURLConnection connection = (HttpURLConnection) opened;
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /**
     * True when the response's media type is one of mimeTypes; parameters (";charset=...") and
     * case are ignored.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) throws IOException
    {
        String contentType = mediaType(connection.getContentType());
        for (String mimeType : mimeTypes)
            if (contentType.length() > 0 && contentType.equals(mediaType(mimeType)))
                return true;
        return false;
    }

    // "Text/HTML; charset=UTF-8" -> "text/html"
    private static String mediaType(String value)
    {
        if (value == null)
            return "";
        int semicolon = value.indexOf(';');
        return (semicolon >= 0 ? value.substring(0, semicolon) : value).trim().toLowerCase(Locale.US);
    }

    /**
     * Saves the response body to file, through a sibling file with ".part" appended that is
     * renamed once complete. Progress is reported every getBufferSize() bytes and at the end; when
     * onProgress returns true, or on a failure (which throws), the partial file is deleted.
     */
    public static void saveToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException
    {
        // Sibling of the target, so the final rename stays in one directory.
        File temp = new File(file.getPath() + PARTIAL_SUFFIX);
        // getContentLength() is -1 when unknown or above Integer.MAX_VALUE; both become 0.
        long total = Math.max(connection.getContentLength(), 0);
        callback.setTotalBytes(total);
        // Must be positive: with 0 every read asks for 0 bytes and the loop never ends.
        int chunkSize = callback.getBufferSize();
        boolean complete = false;
        // Both streams are closed before the finally block runs, so the temp file is complete
        // before rename or delete.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
        {
            byte[] buffer = new byte[Math.min(chunkSize, MAX_READ_SIZE)];
            long written = 0;
            // Example: chunkSize 16384 reports at 16384, 32768 and so on; with 100000 the buffer
            // is 65536, and reads of 65536 and 34464 reach the first report.
            long nextReport = chunkSize;
            int count;
            // Reads never cross the next report point, so progress comes every chunkSize bytes.
            while ((count = in.read(buffer, 0, (int) Math.min(buffer.length, nextReport - written))) >= 0)
            {
                out.write(buffer, 0, count);
                written += count;
                if (written == nextReport)
                {
                    nextReport += chunkSize;
                    if (callback.onProgress(written))
                        return;
                }
            }
            // A body shorter than the announced length throws and the partial file is deleted.
            if (total > 0 && written < total)
                throw new IOException("Download ended after " + written + " of " + total + " bytes");
            // The last part, unless it was just reported.
            if (written != nextReport - chunkSize && callback.onProgress(written))
                return;
            complete = true;
        }
        finally
        {
            // Runs on every exit path, including the early returns.
            connection.disconnect();
            if (!complete)
                temp.delete();
        }
        // If the target exists, renameTo may fail; the old file is deleted and the rename tried
        // once more. When that also fails the old file is already gone.
        if (!temp.renameTo(file) && !(file.delete() && temp.renameTo(file)))
        {
            temp.delete();
            throw new IOException("Unable to write " + file.getAbsolutePath());
        }
    }
}
