package com.fennetro.quran.FaresAbbad;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist. The url is a web address for remote items and live streams, a path
 * relative to the playlist folder for asset items, or an absolute path for local files.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track is played from. Playlist track types map onto these: "remote", "asset",
     * "file" and "stream".
     */
    public enum Source {
        REMOTE,
        ASSET,
        LOCAL_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** Publication date as text, RFC 822 or yyyy-MM-dd. */
    public String date;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public Source source;

    public AudioItem(String url, String title, String description, String artist, String album, String date, int duration, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.date = date;
        this.duration = duration;
        this.source = source;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one means changing
     * the other the same way.
     */
    private AudioItem(Parcel in) {
        this.url = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.date = in.readString();
        this.duration = in.readInt();
        final int sourceOrdinal = in.readInt();
        final Source[] sources = Source.values();
        // The -1 written for a null source, or any ordinal out of range, reads back as null.
        // Writer and reader must share the same constant order.
        this.source = sourceOrdinal >= 0 && sourceOrdinal < sources.length ? sources[sourceOrdinal] : null;
    }

    /**
     * A new item with an empty url and title; it matches no real track.
     */
    public static AudioItem empty() {
        // The empty url makes isRemote false, although the source is REMOTE.
        return new AudioItem("", "", "", "", "", "", 0, Source.REMOTE);
    }

    /**
     * True for http and https urls, live streams included.
     */
    public boolean isRemote() {
        if (url == null) {
            return false;
        }
        final String lower = url.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isStoredLocally() {
        // Goes by source only, not by the form of the url.
        return source == Source.LOCAL_FILE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Two items are the same track when their urls match; the other fields may differ.
     */
    public boolean isSameAs(AudioItem other) {
        // Two items with null urls count as the same track.
        return other != null && equal(url, other.url);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // False when a is null, even if b is null too.
        return a != null && a.isSameAs(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        // Unlike isSameAs, equals compares every field; hashCode must use the same fields.
        return duration == other.duration && source == other.source
                && equal(url, other.url) && equal(title, other.title)
                && equal(description, other.description) && equal(artist, other.artist)
                && equal(album, other.album) && equal(date, other.date);
    }

    @Override
    public int hashCode() {
        int result = hash(url);
        result = 31 * result + hash(title);
        result = 31 * result + hash(description);
        result = 31 * result + hash(artist);
        result = 31 * result + hash(album);
        result = 31 * result + hash(date);
        result = 31 * result + duration;
        result = 31 * result + hash(source);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeInt(source != null ? source.ordinal() : -1);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static int hash(Object o) {
        return o == null ? 0 : o.hashCode();
    }
}
