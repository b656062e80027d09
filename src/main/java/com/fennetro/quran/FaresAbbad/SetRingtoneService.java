/*
 * Handles one request at a time on the IntentService worker thread, in a fixed order: check the
 * item, make sure the public folder for the sound kind exists, copy the sound into it, add it to
 * the media store, then set it as the system default. Any IOException or RuntimeException at any
 * step ends the request with the ERROR broadcast, so each step runs only after the earlier ones
 * succeeded. Results go out through LocalBroadcastManager, so only receivers inside this app's
 * process get them. A receiver tells the two outcomes apart by action and finds the new content
 * uri or the message in the matching extra.
 */
package com.fennetro.quran.FaresAbbad;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Copies a playlist item's sound into the public Ringtones, Notifications or Alarms folder,
 * registers it with the media store and makes it the default sound of that kind. The result is
 * broadcast as RINGTONE_SET (with the new content uri) or ERROR (with a message); both echo the
 * request's extras.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Request extras: the parcelable AudioItem, the asset folder that prefixes asset paths, and a
     * RingtoneManager type, which defaults to TYPE_RINGTONE when absent.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.fennetro.quran.FaresAbbad.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.fennetro.quran.FaresAbbad.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.fennetro.quran.FaresAbbad.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Put only on RINGTONE_SET results, as the content uri in string form.
     */
    private static final String EXTRA_RINGTONE_URI = "com.fennetro.quran.FaresAbbad.SetRingtoneService.RINGTONE_URI";
    private static final String EXTRA_ERROR_MESSAGE = "com.fennetro.quran.FaresAbbad.extra.ERROR_MESSAGE";
    private static final String ACTION_RINGTONE_SET = "com.fennetro.quran.FaresAbbad.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.fennetro.quran.FaresAbbad.SetRingtoneService.ERROR";
    /**
     * openSource asks AudioCacheService for the cache by this name; when no cache or no downloaded
     * file is found, it downloads from the url instead.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Nothing is broadcast for a null intent, since there is no request whose extras could be
        // echoed.
        if (intent == null) {
            return;
        }
        try {
            final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // Validation failures are thrown as IOException so they produce the same ERROR
            // broadcast as I/O failures, with this text as the message.
            if (item == null || item.url == null || item.url.length() == 0) {
                throw new IOException("No audio item given.");
            }
            // A live stream has no end, so the copy loop would never finish.
            if (item.source != null && item.source.isLiveStream()) {
                throw new IOException("A live stream cannot be copied.");
            }
            // An unknown type makes getDirectoryType throw IllegalArgumentException, which the
            // RuntimeException branch turns into an ERROR result.
            final File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
            // isDirectory is checked first because mkdirs returns false for a folder that already
            // exists.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create " + directory.getAbsolutePath());
            }
            // The same url always maps to the same file name, so repeating a request overwrites
            // the earlier copy rather than adding another.
            final File target = new File(directory, getFileName(item.url));
            // copyToFile closes the stream from openSource whether or not the copy succeeds.
            copyToFile(openSource(item, folder), target);
            final Uri ringtoneUri = register(item, target, type);
            // Reached only once the file and its media store row both exist, so the default never
            // points at a partial sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
            final Intent result = createResult(ACTION_RINGTONE_SET, intent);
            result.putExtra(EXTRA_RINGTONE_URI, ringtoneUri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } catch (IOException | RuntimeException e) {
            // SecurityException lands here when the write-settings grant is missing.
            e.printStackTrace();
            final Intent result = createResult(ACTION_ERROR, intent);
            // String.valueOf turns a null exception message into the text "null", so the format
            // argument is never null.
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_message, String.valueOf(e.getMessage())));
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }

    /**
     * Echoing the request's extras lets a receiver tell which item and type a result belongs to.
     */
    private static Intent createResult(final String action, final Intent request) {
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            result.putExtras(request.getExtras());
        }
        return result;
    }

    // RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
    private static String getDirectoryType(final int type) {
        // The case constants are the same values that register uses for its three IS_ flags, so
        // the folder and the flag always match.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    // The url's last path segment, made safe as a file name; e.g. ".../a%20b.mp3" gives "a b.mp3".
    private static String getFileName(final String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        // Backslash, slash, colon, * ? " < > | and control characters become "_", e.g. "a:b?.mp3"
        // gives "a_b_.mp3".
        name = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        // A name that is empty or starts with a dot gets the "sound" prefix, e.g. ".mp3" gives
        // "sound.mp3" and "" gives "sound".
        if (name.length() == 0 || name.startsWith(".")) {
            name = "sound" + name;
        }
        // A dot at index 1 or later counts as an extension; otherwise ".mp3" is added, e.g.
        // "sound" gives "sound.mp3". Every result therefore holds a '.' after its first character,
        // which register and getMimeType depend on.
        return name.indexOf('.') > 0 ? name : name + ".mp3";
    }

    /**
     * Opens the item's sound: an asset under the playlist folder, a local file, the downloaded
     * copy the audio cache holds for a remote url, or else the remote url itself.
     */
    private InputStream openSource(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            // Asset urls are relative to the playlist folder when one is given, e.g. folder "x"
            // and url "a.mp3" open "x/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        if (item.isStoredLocally()) {
            final Uri uri = Uri.parse(item.url);
            // A content: uri is read through the resolver, whose openInputStream may return null;
            // that is turned into FileNotFoundException.
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                final InputStream in = getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new FileNotFoundException(item.url);
                }
                return in;
            }
            // A file: uri is opened by its decoded path; any other local url is used directly as a
            // file path.
            return new FileInputStream(ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri.getPath() : item.url);
        }
        final AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
        // The cache is consulted only for remote items, and its copy is used only if the file
        // still exists on disk.
        if (cache != null && cache.isDownloaded(item.url)) {
            final String path = cache.getFilePath(item.url);
            if (path != null && new File(path).isFile()) {
                return new FileInputStream(path);
            }
        }
        final HttpURLConnection connection = HttpDownloads.openConnection(item.url, "audio/*, */*", null, 30000, 60000);
        if (connection == null) {
            throw new IOException("Unable to open " + item.url);
        }
        // Any status other than 200, including other 2xx codes, fails the request; the connection
        // is closed before throwing.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            final String message = connection.getResponseCode() + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(message);
        }
        // Closing this stream in copyToFile is what ends the download.
        return connection.getInputStream();
    }

    // Writes to a sibling ".part" file first, so a failed copy never leaves a broken sound.
    private static void copyToFile(final InputStream in, final File target) throws IOException {
        // e.g. target "a.mp3" is written first as "a.mp3.part" in the same folder.
        final File temp = new File(target.getParentFile(), target.getName() + ".part");
        try {
            final OutputStream out = new FileOutputStream(temp);
            try {
                final byte[] buffer = new byte[16 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The output is closed before the rename so the whole file has been written when
                // it takes the target's name.
                out.close();
            }
            // The old file is deleted first because File.renameTo onto an existing file does not
            // succeed on every platform.
            if (target.exists() && !target.delete()) {
                throw new IOException("Unable to replace " + target.getAbsolutePath());
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to write " + target.getAbsolutePath());
            }
        } finally {
            // After a successful rename the temp file no longer exists; after any failure the
            // leftover ".part" file is removed here.
            in.close();
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    /**
     * Adds the file to MediaStore.Audio.Media, flagged for the one sound kind, and returns its
     * content uri. An older row for the same path is removed first so no duplicates build up.
     */
    private Uri register(final AudioItem item, final File file, final int type) throws IOException {
        final String path = file.getAbsolutePath();
        final String name = file.getName();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Without a title, the file name minus its extension is used, e.g. "a b.mp3" gives "a b";
        // lastIndexOf always finds the dot that getFileName guarantees.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name.substring(0, name.lastIndexOf('.')));
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        // Read after the copy, so it is the size of the finished file.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (item.artist != null && item.artist.length() > 0) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // Exactly one of the three flags is true, because getDirectoryType already rejected every
        // other type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Deleting any row with the same path before inserting means repeated requests replace the
        // entry instead of duplicating it.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        final Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("Unable to add " + path + " to the media store.");
        }
        return uri;
    }

    private static String getMimeType(final String name) {
        // The text after the last dot, lowercased, is looked up, e.g. "Sound.OGG" looks up "ogg";
        // extensions MimeTypeMap does not know give "audio/mpeg".
        final String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : "audio/mpeg";
    }
}
