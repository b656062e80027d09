package com.fennetro.quran.FaresAbbad;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Bounded map from an audio url to its CacheItem. The entries are kept in access order; when the
 * map grows past maxSize the least recently used entries that are not retained are evicted, and
 * their downloaded files deleted. All methods are synchronized on the map.
 *
 * Persistence (writeTo/readFrom), all through DataOutputStream:
 * int MAGIC ("ACM1"), int VERSION (1), int count, then count entries from least to most recently
 * used, each: UTF key, UTF status name, UTF filePath, boolean retained, int index, UTF partialPath.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDelete(String key, String filePath, boolean result);
    }

    /**
     * Shared read-only map: its setters do nothing and it is always empty.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null, true);

    /**
     * Directory the cached files live in; AudioCacheService sets it to its files dir.
     */
    public static volatile String cacheDirectory;

    /**
     * readFrom checks this first and rejects a file that starts with anything else.
     */
    private static final int MAGIC = 0x41434D31;
    /**
     * readFrom accepts only this exact value. Changing the layout needs a new value, and files in
     * the old layout then fail to load.
     */
    private static final int VERSION = 1;
    // Same suffix HttpDownloads.saveToFile uses for its temporary file.
    private static final String PARTIAL_SUFFIX = ".part";
    /**
     * A file name is at most 16 hex digits, "_", and 64 characters, so 81 characters in all.
     */
    private static final int MAX_NAME_LENGTH = 64;

    /**
     * Read into a local once per change, so another thread may swap it at any time.
     */
    public volatile CacheStatusListener statusCallback;
    public volatile DeleteListener deleteListener;

    private final int maxSize;
    private final boolean readOnly;
    // Access order: iteration starts at the least recently used entry.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * @param maxSize        largest number of entries kept; 0 or less means no bound
     * @param deleteListener told about files deleted when entries are evicted (may be null)
     */
    public AudioCacheMap(int maxSize, DeleteListener deleteListener)
    {
        this(maxSize, deleteListener, false);
    }

    private AudioCacheMap(int maxSize, DeleteListener deleteListener, boolean readOnly)
    {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        this.readOnly = readOnly;
    }

    // --------------------------------------------------------------------------------
    // Queries
    // --------------------------------------------------------------------------------

    public synchronized int getIndex(String key)
    {
        CacheItem item = find(key);
        // Returns -1 for an untracked or null key.
        return item != null ? item.index : -1;
    }

    public synchronized CacheItem.CacheStatus getStatus(String key)
    {
        CacheItem item = find(key);
        // Returns NONE for an untracked or null key.
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * Returns a copy of the entry, or CacheItem.empty() when the key is not tracked.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = find(key);
        // A copy, so a caller's edits never reach the stored entry.
        return item != null ? copyOf(item) : CacheItem.empty();
    }

    public synchronized boolean isTracked(String key)
    {
        // containsKey, unlike get, does not move the entry in access order.
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key)
    {
        CacheItem item = find(key);
        // A retained entry counts as downloaded whatever its status.
        return item != null && (item.retained || item.status == CacheItem.CacheStatus.DOWNLOADED);
    }

    /**
     * Absolute path of the cached file for key: the cache directory plus a flat file name derived
     * from the url. An untracked key gets the same path, without creating an entry.
     */
    public synchronized String getFilePath(String key)
    {
        if (key == null || key.length() == 0)
            return "";
        CacheItem item = find(key);
        String name;
        if (item != null)
        {
            // Fills a missing name into the stored entry. The status callback is not told about
            // this.
            if (item.filePath == null || item.filePath.length() == 0)
                item.filePath = fileNameFor(key);
            name = item.filePath;
        }
        else
            name = fileNameFor(key);
        return toAbsolutePath(name);
    }

    public String getCacheDirectory()
    {
        // Read once, since another thread may change the field.
        String directory = cacheDirectory;
        return directory != null ? directory : "";
    }

    public String createPartialPath(String key)
    {
        String path = getFilePath(key);
        // Returns "" for a null or empty key. This only builds the path; setPartialPath records
        // it.
        return path.length() > 0 ? path + PARTIAL_SUFFIX : "";
    }

    public synchronized String getPartialPath(String key)
    {
        CacheItem item = find(key);
        return item != null && item.partialPath != null ? item.partialPath : "";
    }

    // --------------------------------------------------------------------------------
    // Changes. Each one creates the entry when needed. The status callback hears about any change
    // that is saved (status, index or retained), since it is also how the owner knows to save.
    // --------------------------------------------------------------------------------

    public void setStatus(String key, CacheItem.CacheStatus status)
    {
        // A null status is stored as NONE.
        final CacheItem.CacheStatus value = status != null ? status : CacheItem.CacheStatus.NONE;
        change(key, item -> {
            // The values are compared before assigning, so setting an equal value makes no
            // callback.
            boolean changed = item.status != value;
            item.status = value;
            return changed;
        });
    }

    public void setIndex(String key, int index)
    {
        change(key, item -> {
            boolean changed = item.index != index;
            item.index = index;
            return changed;
        });
    }

    public void setIndexAndStatus(String key, int index, CacheItem.CacheStatus status)
    {
        final CacheItem.CacheStatus value = status != null ? status : CacheItem.CacheStatus.NONE;
        change(key, item -> {
            boolean changed = item.index != index || item.status != value;
            item.index = index;
            item.status = value;
            return changed;
        });
    }

    public void setRetained(String key, boolean retained)
    {
        change(key, item -> {
            boolean changed = item.retained != retained;
            item.retained = retained;
            return changed;
        });
    }

    public void setPartialPath(String key, String path)
    {
        change(key, item -> {
            // A null path is stored as "".
            item.partialPath = path != null ? path : "";
            // Not saved state, so the owner is not told.
            return false;
        });
    }

    // Applies a change to key's entry, created when needed, and tells the status callback (with
    // the entry's status) when the change returns true. Listeners run outside the lock.
    private void change(String key, Predicate<CacheItem> apply)
    {
        // Evictions are gathered under the lock and their files deleted afterwards, so no disk
        // work happens while it is held.
        List<Evicted> evicted = new ArrayList<>();
        CacheItem.CacheStatus notify = null;
        synchronized (this)
        {
            CacheItem item = obtain(key, evicted);
            // A read-only map or a null or empty key: nothing is created and no callback is made.
            if (item == null)
                return;
            if (apply.test(item))
                notify = item.status;
        }
        finishChange(key, notify, evicted);
    }

    /**
     * Takes in the entries of other, which is treated as the newer state: its status, index and
     * paths replace ours unless they are unset (NONE, -1, empty), and an entry retained on either
     * side stays retained. Merged entries count as just used. No status callbacks are made.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        if (other == null || other == this || readOnly)
            return;
        // Snapshotted before taking our lock, so the two maps' locks are never held together, even
        // when two maps merge each other at once.
        LinkedHashMap<String, CacheItem> incoming = other.snapshot();
        List<Evicted> evicted = new ArrayList<>();
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet())
            {
                CacheItem from = entry.getValue();
                CacheItem item = items.get(entry.getKey());
                if (item == null)
                {
                    // from is a snapshot copy, so storing it shares nothing with other.
                    if (from.filePath == null || from.filePath.length() == 0)
                        from.filePath = fileNameFor(entry.getKey());
                    // put appends a new key as most recently used. The get above already marked an
                    // existing entry used.
                    items.put(entry.getKey(), from);
                    continue;
                }
                if (from.status != CacheItem.CacheStatus.NONE)
                    item.status = from.status;
                if (from.index >= 0)
                    item.index = from.index;
                if (from.filePath != null && from.filePath.length() > 0)
                    item.filePath = from.filePath;
                if (from.partialPath != null && from.partialPath.length() > 0)
                    item.partialPath = from.partialPath;
                item.retained = item.retained || from.retained;
            }
            // Trimmed once, after all entries are in, with nothing protected, so a merged entry
            // can itself be evicted.
            trim(null, evicted);
        }
        finishChange(null, null, evicted);
    }

    // --------------------------------------------------------------------------------
    // Persistence
    // --------------------------------------------------------------------------------

    /**
     * Writes every entry, least recently used first. The stream is flushed, not closed.
     */
    public void writeTo(OutputStream out) throws IOException
    {
        // Written from a snapshot, so the lock is not held during I/O. Changes made meanwhile are
        // not in the stream.
        LinkedHashMap<String, CacheItem> entries = snapshot();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(MAGIC);
        data.writeInt(VERSION);
        data.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet())
        {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            // Stored by enum name, so a renamed constant reads back from older files as NONE.
            data.writeUTF(item.status.name());
            // Null paths are written as "". readFrom rebuilds an empty filePath from the key.
            data.writeUTF(item.filePath != null ? item.filePath : "");
            data.writeBoolean(item.retained);
            data.writeInt(item.index);
            data.writeUTF(item.partialPath != null ? item.partialPath : "");
        }
        data.flush();
    }

    /**
     * Reads a map written by writeTo. A download that was running when the map was saved cannot
     * still be running in the reader, so DOWNLOADING comes back as QUEUED (to be started again).
     * Nothing is evicted while reading. The stream is not closed.
     */
    public static AudioCacheMap readFrom(InputStream in, int maxSize, DeleteListener deleteListener) throws IOException
    {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != MAGIC)
            throw new IOException("Not an audio cache file");
        int version = data.readInt();
        if (version != VERSION)
            throw new IOException("Unsupported audio cache version " + version);
        int count = data.readInt();
        // A negative count is rejected. A count larger than the data fails with EOFException on
        // the first missing read.
        if (count < 0)
            throw new IOException("Corrupt audio cache file");
        AudioCacheMap map = new AudioCacheMap(maxSize, deleteListener);
        for (int i = 0; i < count; i++)
        {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            // An unknown status name becomes NONE instead of failing the read.
            item.status = parseStatus(data.readUTF());
            item.filePath = data.readUTF();
            item.retained = data.readBoolean();
            item.index = data.readInt();
            item.partialPath = data.readUTF();
            if (item.status == CacheItem.CacheStatus.DOWNLOADING)
                item.status = CacheItem.CacheStatus.QUEUED;
            if (item.filePath.length() == 0)
                item.filePath = fileNameFor(key);
            // Stored directly rather than through obtain, so no trim runs. A file with more
            // entries than maxSize loads all of them.
            map.items.put(key, item);
        }
        return map;
    }

    // --------------------------------------------------------------------------------
    // Helpers
    // --------------------------------------------------------------------------------

    private static final class Evicted
    {
        final String key;
        final CacheItem item;

        Evicted(String key, CacheItem item)
        {
            this.key = key;
            this.item = item;
        }
    }

    // Looks up an entry and marks it used; caller holds the lock.
    private CacheItem find(String key)
    {
        // get on an access-ordered map moves the entry to most recently used, so every query
        // counts as use.
        return key != null ? items.get(key) : null;
    }

    // Finds or creates the entry for key, evicting to stay in bound; caller holds the lock.
    private CacheItem obtain(String key, List<Evicted> evicted)
    {
        if (readOnly || key == null || key.length() == 0)
            return null;
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            item.filePath = fileNameFor(key);
            items.put(key, item);
            // The new key is passed as keep, so its own insertion never evicts it.
            trim(key, evicted);
        }
        return item;
    }

    // Removes least recently used entries that are not retained (and not keep) until in bound.
    private void trim(String keep, List<Evicted> evicted)
    {
        if (maxSize <= 0)
            return;
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Walks from least recently used and stops once in bound or at the end. For example, with
        // maxSize 2 and three retained entries, all three stay.
        while (items.size() > maxSize && iterator.hasNext())
        {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (entry.getValue().retained || entry.getKey().equals(keep))
                continue;
            // Removing through the iterator keeps the walk valid.
            iterator.remove();
            evicted.add(new Evicted(entry.getKey(), entry.getValue()));
        }
    }

    // Runs outside the lock: deletes evicted files, then calls the listeners.
    private void finishChange(String key, CacheItem.CacheStatus notify, List<Evicted> evicted)
    {
        for (Evicted e : evicted)
            deleteFiles(e);
        CacheStatusListener callback = statusCallback;
        if (notify != null && callback != null)
            callback.onStatusChanged(key, notify);
    }

    private void deleteFiles(Evicted evicted)
    {
        String partial = evicted.item.partialPath;
        if (partial != null && partial.length() > 0)
        {
            File partialFile = new File(partial);
            // The partial file is deleted silently. Only the main file's deletion reaches the
            // listener.
            if (partialFile.exists())
                partialFile.delete();
        }
        String name = evicted.item.filePath;
        if (name == null || name.length() == 0)
            return;
        // filePath holds a bare name, resolved against the cache directory as it is at delete
        // time.
        File file = new File(toAbsolutePath(name));
        // A file that was never downloaded gives no listener call.
        if (!file.exists())
            return;
        boolean result = file.delete();
        DeleteListener listener = deleteListener;
        if (listener != null)
            listener.onDelete(evicted.key, file.getAbsolutePath(), result);
    }

    private LinkedHashMap<String, CacheItem> snapshot()
    {
        synchronized (this)
        {
            LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
                copy.put(entry.getKey(), copyOf(entry.getValue()));
            return copy;
        }
    }

    private String toAbsolutePath(String name)
    {
        String directory = getCacheDirectory();
        // With no cache directory set, the bare name is returned as a relative path.
        if (directory.length() == 0)
            return name;
        // Both "/d" and "/d/" with "x.mp3" give "/d/x.mp3".
        return directory.endsWith("/") ? directory + name : directory + "/" + name;
    }

    private static CacheItem copyOf(CacheItem item)
    {
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.filePath = item.filePath;
        copy.retained = item.retained;
        copy.index = item.index;
        copy.partialPath = item.partialPath;
        return copy;
    }

    private static CacheItem.CacheStatus parseStatus(String name)
    {
        try
        {
            return CacheItem.CacheStatus.valueOf(name);
        }
        catch (IllegalArgumentException e)
        {
            return CacheItem.CacheStatus.NONE;
        }
    }

    /**
     * A flat file name for url: a hash of the whole url (so different urls never share a file)
     * followed by the url's last path segment, reduced to safe characters.
     * "http://host/a/episode-1.mp3?x=1" gives something like "3f2a9c0d1e4b5a67_episode-1.mp3".
     */
    private static String fileNameFor(String url)
    {
        String segment = url;
        int end = segment.length();
        int query = segment.indexOf('?');
        if (query >= 0)
            end = query;
        int fragment = segment.indexOf('#');
        if (fragment >= 0 && fragment < end)
            end = fragment;
        segment = segment.substring(0, end);
        while (segment.endsWith("/"))
            segment = segment.substring(0, segment.length() - 1);
        int slash = segment.lastIndexOf('/');
        // A url with no slash keeps its whole text as the segment.
        if (slash >= 0)
            segment = segment.substring(slash + 1);
        StringBuilder name = new StringBuilder(segment.length());
        for (int i = 0; i < segment.length(); i++)
        {
            char c = segment.charAt(i);
            boolean safe = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_';
            // Each unsafe character becomes one '_', so "ep 1.mp3" gives "ep_1.mp3". Non-ASCII
            // letters are replaced too.
            name.append(safe ? c : '_');
        }
        // The end is kept, since it holds the extension.
        if (name.length() > MAX_NAME_LENGTH)
            name.delete(0, name.length() - MAX_NAME_LENGTH);
        // Empty when nothing is left, for example for the url "/".
        if (name.length() == 0)
            name.append("audio");
        // The hash covers the whole url, query included, so urls that differ only in their query
        // get different files.
        return hashOf(url) + "_" + name;
    }

    private static String hashOf(String text)
    {
        try
        {
            // The first 8 of the 20 digest bytes give 16 hex digits.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(16);
            for (int i = 0; i < 8; i++)
            {
                // Two digits per byte, high nibble first. The masks drop the sign extension of
                // negative bytes.
                hex.append(Character.forDigit((digest[i] >> 4) & 0xf, 16));
                hex.append(Character.forDigit(digest[i] & 0xf, 16));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException | IOException e)
        {
            // Used when SHA-1 or UTF-8 is unavailable. It gives at most 8 hex digits, so the name
            // is shorter.
            return Integer.toHexString(text.hashCode());
        }
    }
}
