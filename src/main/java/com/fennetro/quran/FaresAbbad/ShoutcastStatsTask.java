package com.fennetro.quran.FaresAbbad;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Fetches the SHOUTcast v1 status page (<stream base>/7.html) for a live stream url and hands
 * the parsed stats, or null on any failure, to the listener. A cancelled task reports nothing.
 */
public class ShoutcastStatsTask extends AsyncTask<String, Void, ShoutcastStats> implements CancellableTask {
    // v1 servers answer with the status page only for browser-like agents; others get audio.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) ShoutcastStats";
    // The page is one short line; anything longer is not a status page.
    private static final int MAX_BODY_BYTES = 16 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 15000;
    private final ShoutcastStatsListener listener;

    public ShoutcastStatsTask(final ShoutcastStatsListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStats doInBackground(final String... urls) {
        // A missing url still reaches the listener, as null.
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            // A malformed url throws MalformedURLException, an IOException, and gives null.
            connection = (HttpURLConnection) getStatsUrl(urls[0]).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept", "text/html, */*");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            final String body = readBody(connection);
            // Checked again after reading, so a task cancelled late does not parse.
            return body != null && !this.isCancelled() ? ShoutcastStats.parse(body) : null;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final ShoutcastStats stats) {
        if (this.listener != null) {
            this.listener.onStatsLoaded(stats);
        }
    }

    // The status page sits at the server root, whatever mount path the stream url has.
    private static URL getStatsUrl(final String streamUrl) throws IOException {
        final URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
    }

    // Reads at most MAX_BODY_BYTES; returns null when cancelled or the body is too long.
    private String readBody(final HttpURLConnection connection) throws IOException {
        final InputStream in = connection.getInputStream();
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (this.isCancelled()) {
                    return null;
                }
                out.write(buffer, 0, count);
                // Stops as soon as the limit is passed. A body of exactly 16384 bytes is still
                // read.
                if (out.size() > MAX_BODY_BYTES) {
                    return null;
                }
            }
            return new String(out.toByteArray(), getCharset(connection.getContentType()));
        } finally {
            in.close();
        }
    }

    // The charset named in the Content-Type header, else ISO-8859-1 (what v1 servers send).
    private static Charset getCharset(final String contentType) {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                param = param.trim();
                if (param.toLowerCase(Locale.US).startsWith("charset=")) {
                    try {
                        // Takes the text after "charset=" without quotes: charset="UTF-8" gives
                        // UTF-8. An unknown name falls back to ISO-8859-1.
                        return Charset.forName(param.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException e) {
                        break;
                    }
                }
            }
        }
        return Charset.forName("ISO-8859-1");
    }
}
