/*
 * Holds one playlist track as public fields plus a type that decides how it is played. isUrl and
 * isCacheable classify the item from its type and uri. isSame matches items by their uri alone,
 * while equals and hashCode use every field. The Parcelable methods write and read the fields in
 * one fixed order.
 */
package com.garvevik.punching;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist: an asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Parsed from the entries of the track types array.
     */
    public enum Type {
        ASSET,
        REMOTE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Null or blank gives ASSET. Otherwise the trimmed name is upper-cased with Locale.US, so
         * " remote " gives REMOTE. An unknown name makes valueOf throw IllegalArgumentException.
         */
        static Type parse(String name) {
            return name == null || name.trim().length() == 0
                    ? ASSET : valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * A single instance is returned by every empty() call. Its fields are public and mutable, so a
     * change made through one caller is seen by all.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A remote http or https item.
     */
    public boolean isUrl() {
        String s = uri != null ? uri.toLowerCase(Locale.US) : "";
        return type != Type.ASSET && (s.startsWith("http://") || s.startsWith("https://"));
    }

    /**
     * Only non-live REMOTE http or https items qualify for the audio cache.
     */
    public boolean isCacheable() {
        return isUrl() && !type.isLiveStream();
    }

    static String normalizeUri(String uri) {
        return uri != null ? uri.trim() : "";
    }

    /**
     * The same item by uri, ignoring case. Null-safe.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike isSame, this compares every field exactly. hashCode hashes the same seven fields,
        // so equal items hash alike.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{uri, title, description, artist, album, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel. The type travels as
        // its constant name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null and set only after the three optional strings are read,
            // so the reads keep the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
