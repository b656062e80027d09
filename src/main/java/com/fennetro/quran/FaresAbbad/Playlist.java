package com.fennetro.quran.FaresAbbad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of AudioItems with a current index and the rules for moving through it.
 * Playlists are built by ExpandTask (from a bundled asset file or resource arrays) and stored in
 * the app's files dir by LoadTask.
 * <p>
 * Track types, used in the asset file, the saved file and the track-types array:
 * "remote" (http/https episode), "asset" (file under the playlist's asset folder), "file" (absolute
 * path on the device) and "stream" (live stream). An empty or unknown type is taken from the url.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    /** MANUAL: a fixed list bundled with the app; FEED: a list built from a podcast feed. */
    public enum PlaylistType {
        MANUAL,
        FEED
    }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track completed. */
    public enum PlaylistAdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    private static final String TRACK_TYPE_REMOTE = "remote";
    private static final String TRACK_TYPE_ASSET = "asset";
    private static final String TRACK_TYPE_FILE = "file";
    private static final String TRACK_TYPE_STREAM = "stream";

    /**
     * Guards the one-time creation of emptyItem; emptyItem is volatile so the double-checked read
     * sees it fully built.
     */
    private static final Object INIT_LOCK = new Object();
    /** Stands in for null list entries when item lists are compared. */
    private static volatile AudioItem emptyItem;

    public String playlistId;
    public String title;
    public String description;
    /** Asset folder that asset item urls are relative to. */
    public String folder;
    public String baseName;
    public String imageUrl;
    public String thumbnailUrl;
    /** Activity that shows one item of this playlist. */
    public String itemClassName;
    /** Asset path the playlist was built from. */
    public String sourcePath;
    public String owner;
    public String ownerName;
    public String ownerClassName;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public PlaylistType type = PlaylistType.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Public and replaceable; size() and the index methods treat a null list as empty.
     */
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Neither saved nor loaded, so a loaded or built playlist always starts Stopped.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * -1 means no current track. Kept raw; getCurrentIndex checks it against the list again,
     * because items is public and can shrink after it was set.
     */
    private int currentIndex = -1;

    /**
     * Only fromJson and ExpandTask.build create blank playlists; both fill in the fields
     * themselves.
     */
    private Playlist() {
        ensureInitialized();
    }

    /**
     * Builds a playlist from a file read by loaded.load(). The context is the component that
     * asked for the load; everything else comes from the file.
     */
    public Playlist(Playlist.LoadTask loaded, Context context) {
        // Runs ensureInitialized before the argument checks.
        this();
        if (loaded == null || loaded.playlist == null) {
            throw new IllegalArgumentException("No loaded playlist data");
        }
        if (context == null) {
            throw new IllegalArgumentException("No context");
        }
        // Items are copied one by one, so later changes to the loaded list do not reach this
        // playlist.
        copyFrom(loaded.playlist);
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_is_expandable);
    }

    /**
     * Sets up the shared empty item. Safe to call any number of times.
     */
    public static void ensureInitialized() {
        if (emptyItem == null) {
            synchronized (INIT_LOCK) {
                if (emptyItem == null) {
                    emptyItem = AudioItem.empty();
                }
            }
        }
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * -1 when no track is current, or the current one is no longer in the list.
     */
    public synchronized int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * An index outside the list clears the current track.
     */
    public synchronized void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, so "no current track" does not match index -1.
        return index != -1 && getCurrentIndex() == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public String getUrl(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOfUrl(String url) {
        if (url == null) {
            return -1;
        }
        final int count = size();
        for (int i = 0; i < count; i++) {
            final AudioItem item = items.get(i);
            // The first match wins when urls repeat; null entries are skipped.
            if (item != null && url.equals(item.url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same list identity (playlistId), whatever the items.
     */
    public boolean isSameAs(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Playlists with null ids match only when they are the same object.
        return playlistId != null && playlistId.equals(other.playlistId);
    }

    public boolean hasSameItems(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        final int count = size();
        if (count != other.size()) {
            return false;
        }
        ensureInitialized();
        for (int i = 0; i < count; i++) {
            final AudioItem a = items.get(i);
            final AudioItem b = other.items.get(i);
            // Null entries are swapped for the shared empty item, so no equals call is ever made
            // on null and two nulls at the same place match.
            if (!(a != null ? a : emptyItem).equals(b != null ? b : emptyItem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the previous track and returns its index. At the first track it wraps to the last
     * only with ALL_TRACKS; otherwise it stays there. With no current track it goes to the first.
     */
    public synchronized int previous() {
        final int count = size();
        if (count == 0) {
            return -1;
        }
        // Example with 3 tracks: 2 -> 1 always; 0 -> 2 with ALL_TRACKS, 0 -> 0 otherwise.
        final int current = getCurrentIndex();
        if (current == -1) {
            currentIndex = 0;
            return currentIndex;
        }
        if (current > 0) {
            currentIndex = current - 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = count - 1;
        }
        return currentIndex;
    }

    /**
     * Moves to the next track and returns its index, or -1 when there is none to move to (the
     * current index is then left as it is). AUTOMATIC (the track completed) stays on the same
     * track with ONE_TRACK; MANUAL ignores ONE_TRACK. Past the last track only ALL_TRACKS wraps.
     * With no current track it goes to the first.
     */
    public synchronized int next(PlaylistAdvanceMode mode) {
        final int count = size();
        if (count == 0) {
            return -1;
        }
        final int current = getCurrentIndex();
        if (current == -1) {
            currentIndex = 0;
            return currentIndex;
        }
        // Returns without moving, so the same track plays again.
        if (mode == PlaylistAdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return current;
        }
        if (current < count - 1) {
            currentIndex = current + 1;
            return currentIndex;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return currentIndex;
        }
        // Example: 3 tracks, current 2, OFF -> returns -1 and currentIndex stays 2.
        return -1;
    }

    private void copyFrom(Playlist source) {
        playlistId = source.playlistId;
        title = source.title;
        description = source.description;
        folder = source.folder;
        baseName = source.baseName;
        imageUrl = source.imageUrl;
        thumbnailUrl = source.thumbnailUrl;
        itemClassName = source.itemClassName;
        sourcePath = source.sourcePath;
        owner = source.owner;
        ownerName = source.ownerName;
        ownerClassName = source.ownerClassName;
        order = source.order;
        type = source.type;
        repeatMode = source.repeatMode;
        items = new ArrayList<AudioItem>();
        if (source.items != null) {
            for (AudioItem item : source.items) {
                items.add(copyItem(item));
            }
        }
        // Read through getCurrentIndex, so an out-of-range index becomes -1; the copy above has
        // the same count, so a valid one stays valid.
        currentIndex = source.getCurrentIndex();
    }

    private static AudioItem copyItem(AudioItem item) {
        if (item == null) {
            return null;
        }
        // A new item per entry, so the copy shares no AudioItem with the source.
        return new AudioItem(item.url, item.title, item.description, item.artist, item.album, item.date, item.duration, item.source);
    }

    // ---- JSON helpers shared by LoadTask and ExpandTask ----

    private static String simpleName(String className) {
        if (className == null) {
            return null;
        }
        // "a.b.PlayerActivity" gives "PlayerActivity"; a name without dots is returned whole.
        final int dot = className.lastIndexOf('.');
        return dot >= 0 ? className.substring(dot + 1) : className;
    }

    private static String optText(JSONObject json, String key) throws JSONException {
        // A missing key and an explicit JSON null both read as null.
        return json.isNull(key) ? null : json.getString(key);
    }

    private static void putText(JSONObject json, String key, String value) throws JSONException {
        // Null values are left out instead of being written as JSON null; optText reads the
        // missing key back as null.
        if (value != null) {
            json.put(key, value);
        }
    }

    private static <E extends Enum<E>> E optEnum(JSONObject json, String key, Class<E> enumClass, E fallback) throws JSONException {
        final String name = optText(json, key);
        // Missing, null or empty names fall back. Names must match a constant exactly, case
        // included, and an unknown one fails the whole parse.
        if (name == null || name.length() == 0) {
            return fallback;
        }
        try {
            return Enum.valueOf(enumClass, name);
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unknown " + key + ": " + name);
        }
    }

    private static AudioItem.Source sourceForTrackType(String trackType, String url) {
        // Matched trimmed and case-insensitively, so " Remote " counts as remote; Locale.US keeps
        // the lowercasing independent of the device language.
        final String lowerType = trackType == null ? "" : trackType.trim().toLowerCase(Locale.US);
        if (TRACK_TYPE_REMOTE.equals(lowerType)) {
            return AudioItem.Source.REMOTE;
        } else if (TRACK_TYPE_ASSET.equals(lowerType)) {
            return AudioItem.Source.ASSET;
        } else if (TRACK_TYPE_FILE.equals(lowerType)) {
            return AudioItem.Source.LOCAL_FILE;
        } else if (TRACK_TYPE_STREAM.equals(lowerType)) {
            return AudioItem.Source.LIVE_STREAM;
        }
        // No usable type: judge by the url.
        final String lowerUrl = url == null ? "" : url.trim().toLowerCase(Locale.US);
        // The url rule never yields LIVE_STREAM; a stream needs an explicit "stream" type.
        if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
            return AudioItem.Source.REMOTE;
        } else if (lowerUrl.startsWith("/") || lowerUrl.startsWith("file:")) {
            return AudioItem.Source.LOCAL_FILE;
        }
        // Anything else, such as "track1.mp3", is taken as a path under the playlist's asset
        // folder.
        return AudioItem.Source.ASSET;
    }

    private static String trackTypeForSource(AudioItem.Source source) {
        if (source == null) {
            return null;
        }
        switch (source) {
            case ASSET:
                return TRACK_TYPE_ASSET;
            case LOCAL_FILE:
                return TRACK_TYPE_FILE;
            // Written out so the source survives a reload; by url alone an http stream would come
            // back as REMOTE.
            case LIVE_STREAM:
                return TRACK_TYPE_STREAM;
            default:
                // REMOTE and any other source are written as "remote".
                return TRACK_TYPE_REMOTE;
        }
    }

    private static JSONObject itemToJson(AudioItem item) throws JSONException {
        final JSONObject json = new JSONObject();
        putText(json, "url", item.url);
        putText(json, "title", item.title);
        putText(json, "description", item.description);
        putText(json, "artist", item.artist);
        putText(json, "album", item.album);
        putText(json, "date", item.date);
        // duration is always written, 0 included, unlike the text fields.
        json.put("duration", item.duration);
        putText(json, "type", trackTypeForSource(item.source));
        return json;
    }

    /** Every item needs a url; the rest is optional. */
    private static AudioItem itemFromJson(JSONObject json) throws JSONException {
        final String url = optText(json, "url");
        // A missing or empty url fails the whole list, not just this item.
        if (url == null || url.length() == 0) {
            throw new JSONException("Playlist item without url");
        }
        // A missing or non-numeric duration reads as 0; a negative one is clamped to 0.
        final int duration = json.optInt("duration", 0);
        return new AudioItem(url, optText(json, "title"), optText(json, "description"),
                optText(json, "artist"), optText(json, "album"), optText(json, "date"),
                Math.max(duration, 0), sourceForTrackType(optText(json, "type"), url));
    }

    private static List<AudioItem> itemsFromJson(JSONArray array) throws JSONException {
        final List<AudioItem> list = new ArrayList<AudioItem>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws on a null or non-object entry, so one bad entry fails the
                // whole parse.
                list.add(itemFromJson(array.getJSONObject(i)));
            }
        }
        return list;
    }

    // The playlist's own fields and items; the saved file and the bundled asset share this form.
    private static JSONObject toJson(Playlist playlist) throws JSONException {
        final JSONObject json = new JSONObject();
        putText(json, "playlistId", playlist.playlistId);
        putText(json, "title", playlist.title);
        putText(json, "description", playlist.description);
        putText(json, "folder", playlist.folder);
        putText(json, "baseName", playlist.baseName);
        putText(json, "imageUrl", playlist.imageUrl);
        putText(json, "thumbnailUrl", playlist.thumbnailUrl);
        putText(json, "itemClassName", playlist.itemClassName);
        putText(json, "sourcePath", playlist.sourcePath);
        putText(json, "owner", playlist.owner);
        putText(json, "ownerName", playlist.ownerName);
        putText(json, "ownerClassName", playlist.ownerClassName);
        // Written by name, as optEnum reads them back; renaming a constant makes saved files fail
        // to parse.
        json.put("order", playlist.order.name());
        json.put("type", playlist.type.name());
        json.put("repeatMode", playlist.repeatMode.name());
        final JSONArray array = new JSONArray();
        // Null entries are not written, so the saved list can hold fewer items than the list in
        // memory.
        for (AudioItem item : playlist.items) {
            if (item != null) {
                array.put(itemToJson(item));
            }
        }
        json.put("items", array);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        // Leaves currentIndex at -1 and state at Stopped; LoadTask sets the index from the file.
        final Playlist playlist = new Playlist();
        playlist.playlistId = optText(json, "playlistId");
        playlist.title = optText(json, "title");
        playlist.description = optText(json, "description");
        playlist.folder = optText(json, "folder");
        playlist.baseName = optText(json, "baseName");
        playlist.imageUrl = optText(json, "imageUrl");
        playlist.thumbnailUrl = optText(json, "thumbnailUrl");
        playlist.itemClassName = optText(json, "itemClassName");
        playlist.sourcePath = optText(json, "sourcePath");
        playlist.owner = optText(json, "owner");
        playlist.ownerName = optText(json, "ownerName");
        playlist.ownerClassName = optText(json, "ownerClassName");
        playlist.order = optEnum(json, "order", PlaylistOrder.class, PlaylistOrder.SEQUENTIAL);
        playlist.type = optEnum(json, "type", PlaylistType.class, PlaylistType.MANUAL);
        playlist.repeatMode = optEnum(json, "repeatMode", RepeatMode.class, RepeatMode.OFF);
        // getJSONArray: a document without "items" is rejected, while every other key is optional.
        playlist.items = itemsFromJson(json.getJSONArray("items"));
        return playlist;
    }

    private static String readText(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole stream is read into memory and decoded as UTF-8; the finally closes it
            // even when a read fails.
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir. LoadTask() is for load(),
     * LoadTask(playlist) for save().
     */
    public static class LoadTask {

        public enum LoadState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile because it is set to CANCELLED from other threads while load runs.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved (ms since the epoch). */
        public long timestamp;
        private Playlist playlist;

        public LoadTask() {
        }

        public LoadTask(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file does not exist and IOException (state
         * FAILED) when it cannot be read or holds no valid playlist. A cancel (state set to
         * CANCELLED from another thread) stops the load and leaves the state as it is.
         */
        public void load(Context context, String filename) throws IOException {
            // Already cancelled: nothing is read and the state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                final JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
                final Playlist loaded = fromJson(json);
                // Checked against the loaded items, so a missing or out-of-range saved index
                // becomes -1.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                // getLong: a file without "timestamp" is treated as bad data.
                this.timestamp = json.getLong("timestamp");
                // Set last, so a load that fails keeps whatever playlist the task held before.
                this.playlist = loaded;
            } catch (IOException e) {
                // FileNotFoundException included: the caller tells "never saved" apart by type.
                setStateUnlessCancelled(LoadState.FAILED);
                throw e;
            } catch (JSONException e) {
                setStateUnlessCancelled(LoadState.FAILED);
                throw new IOException("Bad playlist data in " + filename, e);
            }
            // A cancel during the read still keeps the loaded playlist; only the state stays
            // CANCELLED.
            setStateUnlessCancelled(LoadState.FINISHED);
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            final long now = System.currentTimeMillis();
            // MODE_PRIVATE replaces any existing file with that name; try-with-resources closes it
            // before the state is set.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONObject json = toJson(playlist);
                json.put("timestamp", now);
                json.put("currentIndex", playlist.getCurrentIndex());
                out.write(json.toString().getBytes("UTF-8"));
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Could not encode playlist", e);
            }
            // The same value that went into the file, set only after a full write.
            this.timestamp = now;
            state = LoadState.FINISHED;
        }

        private void setStateUnlessCancelled(LoadState newState) {
            // Once CANCELLED, no later state replaces it.
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }
    }

    /**
     * Builds a playlist from the JSON asset at playlistPath (loadFromAssets) and/or from parallel
     * resource arrays (withArrays). With arrays the arrays decide the tracks; asset entries with
     * the same url fill in what the arrays lack (artist, album, date, duration).
     * <p>
     * Asset format: {"title", "description", "imageUrl", "thumbnailUrl", "baseName", "folder",
     * "items": [{"url", "title", "description", "artist", "album", "date", "duration", "type"}]};
     * all but "items" and each item's "url" are optional.
     */
    public static class ExpandTask {

        public enum ExpandState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public String playlistPath;
        public PlaylistType type = PlaylistType.MANUAL;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode defaultRepeatMode = RepeatMode.OFF;
        public String itemClassName;
        public String baseName;
        public String imageUrl;
        public String description;
        public String thumbnailUrl;
        public volatile ExpandState state = ExpandState.PENDING;

        private final String playlistId;
        private final String owner;
        /**
         * Kept apart from state: once set it stops every later step, while cancel() leaves a
         * FINISHED or FAILED state as it is.
         */
        private volatile boolean cancelled;
        private String title;
        private String assetFolder;
        private List<AudioItem> assetItems;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        /**
         * owner is the Activity the playlist belongs to; the playlist id is derived from it and
         * playlistPath when the playlist is built.
         */
        public ExpandTask(Context owner) {
            // The owner's class name is used, so all instances of one Activity share the derived
            // id.
            this(null, owner.getClass().getName());
        }

        public ExpandTask(String playlistId, String owner) {
            this.playlistId = playlistId;
            this.owner = owner;
        }

        public void cancel() {
            cancelled = true;
            if (state == ExpandState.PENDING || state == ExpandState.RUNNING) {
                state = ExpandState.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Reads the asset at playlistPath. On failure the state becomes FAILED and build()
         * returns null.
         */
        public ExpandTask loadFromAssets(Context context) {
            // After a failure or cancel every step does nothing, so chained calls need no checks
            // between them.
            if (cancelled || state == ExpandState.FAILED) {
                return this;
            }
            state = ExpandState.RUNNING;
            // No path means FAILED, and build() then returns null even if arrays are given
            // afterwards.
            if (playlistPath == null || playlistPath.length() == 0) {
                state = ExpandState.FAILED;
                return this;
            }
            try {
                // The asset's playlistId, order, type and repeat mode are not used; the task's own
                // values are.
                final Playlist asset = fromJson(new JSONObject(readText(context.getAssets().open(playlistPath))));
                // Title and folder come only from the asset; they cannot be set on the task.
                title = asset.title;
                assetFolder = asset.folder;
                // Values already set on the task win over the asset's.
                if (description == null) {
                    description = asset.description;
                }
                if (imageUrl == null) {
                    imageUrl = asset.imageUrl;
                }
                if (thumbnailUrl == null) {
                    thumbnailUrl = asset.thumbnailUrl;
                }
                if (baseName == null) {
                    baseName = asset.baseName;
                }
                assetItems = asset.items;
            } catch (IOException e) {
                e.printStackTrace();
                setStateUnlessCancelled(ExpandState.FAILED);
            } catch (JSONException e) {
                e.printStackTrace();
                setStateUnlessCancelled(ExpandState.FAILED);
            }
            return this;
        }

        /**
         * Parallel arrays, one entry per track. files is required; missing titles fall back to
         * the file name, missing descriptions to "", missing track types to the url's kind.
         */
        public ExpandTask withArrays(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (cancelled || state == ExpandState.FAILED) {
                return this;
            }
            // Null files fail the task even after a good asset load.
            if (files == null) {
                state = ExpandState.FAILED;
                return this;
            }
            state = ExpandState.RUNNING;
            // Copied, so later changes to the caller's arrays do not reach the built playlist.
            this.files = files.clone();
            this.titles = titles != null ? titles.clone() : null;
            this.descriptions = descriptions != null ? descriptions.clone() : null;
            this.trackTypes = trackTypes != null ? trackTypes.clone() : null;
            return this;
        }

        /**
         * Returns null when cancelled or when loading the asset or arrays failed.
         */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            if (state == ExpandState.FAILED) {
                return null;
            }
            state = ExpandState.RUNNING;

            final Playlist playlist = new Playlist();
            // Owner "a.b.Main" and path "p/list.json" give "a.b.Main/p/list.json".
            playlist.playlistId = playlistId != null ? playlistId : deriveId();
            playlist.title = title;
            playlist.description = description;
            // Without an asset folder, the path's directory is used: "p/list.json" gives "p".
            playlist.folder = assetFolder != null ? assetFolder : parentOf(playlistPath);
            // "p/list.json" gives "list.json", extension kept.
            playlist.baseName = baseName != null ? baseName : lastSegmentOf(playlistPath);
            playlist.imageUrl = imageUrl;
            playlist.thumbnailUrl = thumbnailUrl;
            playlist.itemClassName = itemClassName;
            playlist.sourcePath = playlistPath;
            playlist.owner = owner;
            playlist.ownerClassName = owner;
            playlist.ownerName = simpleName(owner);
            playlist.order = order != null ? order : PlaylistOrder.SEQUENTIAL;
            playlist.type = type != null ? type : PlaylistType.MANUAL;
            playlist.repeatMode = defaultRepeatMode != null ? defaultRepeatMode : RepeatMode.OFF;

            final List<AudioItem> list = new ArrayList<AudioItem>();
            // With arrays only the array entries become tracks; asset items without a matching
            // file are dropped, and asset items are used alone only when no arrays were given.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (cancelled) {
                        return null;
                    }
                    // Blank entries are skipped, yet titles and descriptions still line up by
                    // array position, so the list can be shorter than the arrays.
                    final String url = files[i] != null ? files[i].trim() : "";
                    if (url.length() == 0) {
                        continue;
                    }
                    final AudioItem known = findAssetItem(url);
                    String itemTitle = at(titles, i);
                    // An empty title counts as missing and falls back to the asset title, then to
                    // the url's last segment.
                    if (itemTitle == null || itemTitle.length() == 0) {
                        itemTitle = known != null && known.title != null ? known.title : lastSegmentOf(url);
                    }
                    String itemDescription = at(descriptions, i);
                    // Only null falls back; an empty description from the array is kept.
                    if (itemDescription == null) {
                        itemDescription = known != null && known.description != null ? known.description : "";
                    }
                    final String trackType = at(trackTypes, i);
                    // The asset item's source is used only when the array gives no type; otherwise
                    // the type, or failing that the url, decides.
                    final AudioItem.Source source = (trackType == null || trackType.trim().length() == 0) && known != null
                            ? known.source : sourceForTrackType(trackType, url);
                    list.add(new AudioItem(url, itemTitle, itemDescription,
                            known != null ? known.artist : null, known != null ? known.album : null,
                            known != null ? known.date : null, known != null ? known.duration : 0, source));
                }
            } else if (assetItems != null) {
                for (AudioItem item : assetItems) {
                    if (cancelled) {
                        return null;
                    }
                    // Copied so the built playlist shares no items with the asset list.
                    list.add(copyItem(item));
                }
            }
            playlist.items = list;

            // A cancel can arrive after the loop's last check.
            if (cancelled) {
                return null;
            }
            setStateUnlessCancelled(ExpandState.FINISHED);
            return playlist;
        }

        private String deriveId() {
            final StringBuilder id = new StringBuilder(owner != null ? owner : "");
            if (playlistPath != null && playlistPath.length() > 0) {
                id.append('/').append(playlistPath);
            }
            return id.toString();
        }

        private AudioItem findAssetItem(String url) {
            if (assetItems != null) {
                for (AudioItem item : assetItems) {
                    if (item != null && url.equals(item.url)) {
                        return item;
                    }
                }
            }
            return null;
        }

        private void setStateUnlessCancelled(ExpandState newState) {
            if (!cancelled) {
                state = newState;
            }
        }

        private static String at(String[] array, int index) {
            // Past the end of a shorter or null array, entries read as null.
            return array != null && index < array.length ? array[index] : null;
        }

        private static String parentOf(String path) {
            if (path == null) {
                return null;
            }
            final int slash = path.lastIndexOf('/');
            // slash > 0: "/x.json" gives null rather than an empty folder.
            return slash > 0 ? path.substring(0, slash) : null;
        }

        private static String lastSegmentOf(String path) {
            if (path == null) {
                return null;
            }
            final int slash = path.lastIndexOf('/');
            return slash >= 0 ? path.substring(slash + 1) : path;
        }
    }
}
