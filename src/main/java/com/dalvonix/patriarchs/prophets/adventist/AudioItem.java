/*
 * Describes one playable entry, filled in through the mutable Builder and read through public
 * final fields. Its predicates classify the entry for the player. Assets and local paths play
 * directly, remote FILE entries can be downloaded, and STREAM and PODCAST entries are told apart
 * by type. It is passed in intents as a Parcel written field by field.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an episode, a file, an asset or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry; the names are the values of the podcast's track types array.
     */
    public enum Type {
        ASSET, FILE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * The shared empty item has every text field null, a duration of 0 and the builder's default
     * type FILE. AudioService starts with it, and hasTrack reads its null uri as meaning no track.
     */
    private static final AudioItem NONE = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String publishedDate;
    public final int durationSeconds;
    public final Type type;

    AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        artist = builder.artist;
        album = builder.album;
        publishedDate = builder.publishedDate;
        durationSeconds = builder.durationSeconds;
        type = builder.type;
    }

    public static AudioItem none() {
        return NONE;
    }

    /**
     * Two nulls are equal and a null never equals a non-null. Otherwise isSameItem decides, and it
     * returns false for a null argument.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameItem(b);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLocal() {
        return isAsset() || (uri != null && (uri.startsWith("/") || uri.startsWith("file:")));
    }

    /**
     * A podcast entry that stands in for the episodes of its feed until it is expanded.
     */
    public boolean isPlaceholder() {
        return type == Type.PODCAST;
    }

    public boolean isDirectFile() {
        return isLocal();
    }

    /**
     * Only FILE entries with a non-local uri qualify, so this is false for assets, streams and
     * podcast placeholders.
     */
    public boolean canDownload() {
        return type == Type.FILE && !isLocal();
    }

    /**
     * Identity rests on uri, title and type only, so two matching items may differ in description,
     * artist, album, date and duration.
     */
    public boolean isSameItem(AudioItem other) {
        return other != null && ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && type == other.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order must match createFromParcel exactly, since the Parcel has no field
        // names. A null type is written as a null string.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(publishedDate);
        out.writeInt(durationSeconds);
        out.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.publishedDate = in.readString();
            builder.durationSeconds = in.readInt();
            String type = in.readString();
            // A type name that is not an enum constant makes valueOf throw while the item is
            // unparcelled.
            builder.type = type != null ? Type.valueOf(type) : null;
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String publishedDate;
        public int durationSeconds;
        /**
         * New builders default to FILE, so an item built without a type is treated as a file:
         * local, or downloadable when its uri is remote.
         */
        public Type type = Type.FILE;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
