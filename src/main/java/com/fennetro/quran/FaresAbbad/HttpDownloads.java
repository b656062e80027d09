package com.fennetro.quran.FaresAbbad;

import android.os.Build;

import java.io.Closeable;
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

    private static final int MAX_REDIRECTS = 10;
    private static final int MAX_READ_SIZE = 64 * 1024;
    private static final int DEFAULT_BUFFER_SIZE = 64 * 1024;
    // Same suffix AudioCacheMap.createPartialPath uses.
    private static final String PARTIAL_SUFFIX = ".part";

    private HttpDownloads()
    {
    }

    /**
     * Opens a GET connection and follows redirects, also between http and https (which
     * HttpURLConnection does not do by itself). The returned connection has its response
     * available; error statuses are left for the caller to check.
     *
     * @param userAgent null keeps the default user agent
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException
    {
        if (url == null)
            throw new IOException("No url");
        URL current = new URL(url);
        for (int redirects = 0; ; redirects++)
        {
            String protocol = current.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
                throw new IOException("Not an http url: " + current);
            URLConnection opened = current.openConnection();
            if (!(opened instanceof HttpURLConnection))
                throw new IOException("Not an http url: " + current);
            HttpURLConnection connection = (HttpURLConnection) opened;
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod("GET");
            if (acceptHeader != null && acceptHeader.length() > 0)
                connection.setRequestProperty("Accept", acceptHeader);
            if (userAgent != null && userAgent.length() > 0)
                connection.setRequestProperty("User-Agent", userAgent);

            int code = connection.getResponseCode();
            if (!isRedirect(code))
                return connection;

            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null || location.length() == 0)
                throw new IOException("Redirect without location from " + current);
            if (redirects >= MAX_REDIRECTS)
                throw new IOException("Too many redirects from " + url);
            // Relative locations are resolved against the url that sent them.
            current = new URL(current, location);
        }
    }

    private static boolean isRedirect(int code)
    {
        return code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308;
    }

    /**
     * True when the response's media type is one of mimeTypes. Parameters (";charset=...") and
     * case are ignored on both sides; an entry like "text/*" matches the whole type. A response
     * without a content type is accepted.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) throws IOException
    {
        if (connection == null || mimeTypes == null || mimeTypes.isEmpty())
            return false;
        String contentType = mediaType(connection.getContentType());
        if (contentType.length() == 0)
            return false;
        for (String mimeType : mimeTypes)
        {
            String unacceptable = mediaType(mimeType);
            if (unacceptable.length() == 0)
                continue;
            if (unacceptable.equals(contentType) || unacceptable.equals("*/*"))
                return true;
            if (unacceptable.endsWith("/*") && contentType.startsWith(unacceptable.substring(0, unacceptable.length() - 1)))
                return true;
        }
        return false;
    }

    // "Text/HTML; charset=UTF-8" -> "text/html"
    private static String mediaType(String value)
    {
        if (value == null)
            return "";
        int semicolon = value.indexOf(';');
        if (semicolon >= 0)
            value = value.substring(0, semicolon);
        return value.trim().toLowerCase(Locale.US);
    }

    /**
     * Saves the response body to file. The body goes to a sibling file with ".part" appended,
     * which is renamed to file once complete; on failure or when callback.onProgress returns true
     * that file is deleted and file is left as it was. A stop asked for by the callback returns
     * normally, a failure throws.
     */
    public static void saveToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException
    {
        if (connection == null || file == null)
            throw new IOException("Nothing to save");
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory())
            throw new IOException("Unable to create " + parent.getAbsolutePath());
        File temp = new File(parent, file.getName() + PARTIAL_SUFFIX);

        long total = Build.VERSION.SDK_INT >= 24 ? connection.getContentLengthLong() : connection.getContentLength();
        if (total < 0)
            total = 0;
        int chunkSize = DEFAULT_BUFFER_SIZE;
        if (callback != null)
        {
            callback.setTotalBytes(total);
            int size = callback.getBufferSize();
            if (size > 0)
                chunkSize = size;
        }

        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[Math.min(chunkSize, MAX_READ_SIZE)];
            long written = 0;
            long reported = 0;
            long nextReport = chunkSize;
            boolean stopped = false;
            while (true)
            {
                // Reads never cross the next report point, so progress comes every chunkSize bytes.
                int wanted = (int) Math.min(buffer.length, nextReport - written);
                int count = in.read(buffer, 0, wanted);
                if (count < 0)
                    break;
                out.write(buffer, 0, count);
                written += count;
                if (written >= nextReport)
                {
                    nextReport = written + chunkSize;
                    reported = written;
                    if (callback != null && callback.onProgress(written))
                    {
                        stopped = true;
                        break;
                    }
                }
            }
            if (stopped)
                return;
            out.close();
            out = null;
            // A body cut short is an error, unless the length was of an encoded (compressed) body.
            String encoding = connection.getContentEncoding();
            boolean identity = encoding == null || encoding.length() == 0 || "identity".equalsIgnoreCase(encoding);
            if (identity && total > 0 && written < total)
                throw new IOException("Download ended after " + written + " of " + total + " bytes");
            // The last part, unless it was just reported.
            if (written != reported && callback != null && callback.onProgress(written))
                return;
            // rename replaces an existing file on Android; the delete is for file systems where
            // it does not.
            if (!temp.renameTo(file))
            {
                if (file.exists() && !file.delete())
                    throw new IOException("Unable to replace " + file.getAbsolutePath());
                if (!temp.renameTo(file))
                    throw new IOException("Unable to rename " + temp.getAbsolutePath() + " to " + file.getName());
            }
            complete = true;
        }
        finally
        {
            closeQuietly(out);
            closeQuietly(in);
            connection.disconnect();
            if (!complete)
                temp.delete();
        }
    }

    private static void closeQuietly(Closeable closeable)
    {
        if (closeable == null)
            return;
        try
        {
            closeable.close();
        }
        catch (IOException ignored)
        {
        }
    }
}
