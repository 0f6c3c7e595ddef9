/*
 * Keeps download and playback state for each episode, keyed by its remote uri, behind the
 * CacheStore interface. It turns that state into one binary record, used both for the cache file
 * that AudioCacheLoader and AudioCacheSaver handle and for the Parcel that carries the map between
 * components. The setters create an entry on first use, so any write makes hasItem true. The
 * getters return a fallback for an unknown key (-1, NONE, "", an empty CacheItem) and never add
 * one. The public methods that read or write entries are synchronized, and setStatus reports a
 * real change to the single listener.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The episode cache map: each remote uri to its {@link CacheItem}. Synchronized, since the list
 * screen's background task and the saver read it off the main thread.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private static final int VERSION = 1;

    /**
     * A LinkedHashMap keeps insertion order, so writeTo and a later readFrom list the entries in
     * the same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the entry for that key, adding a fresh CacheItem first if it is absent. It takes no
     * lock itself, so a caller must hold the map's lock or, like readFrom, own a map that no other
     * thread can see yet.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized boolean hasItem(String path) {
        return items.containsKey(path);
    }

    @Override
    public synchronized boolean isCached(String path) {
        CacheItem item = items.get(path);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized int getProgress(String path) {
        CacheItem item = items.get(path);
        return item != null ? item.progress : -1;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String path) {
        CacheItem item = items.get(path);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public synchronized String getPath(String fileName) {
        CacheItem item = items.get(fileName);
        // The key is looked up exactly as given (the setters store the remote uri), and an unknown
        // key yields an empty string rather than null.
        return item != null ? item.path : "";
    }

    @Override
    public synchronized String getFileName(String path) {
        CacheItem item = items.get(path);
        return item != null ? new File(item.path).getName() : "";
    }

    @Override
    public String createPath(String fileName) {
        String name = Uri.parse(fileName).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        return new File(getDirectory(), hash(fileName) + "_" + name).getPath();
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Only the first 8 of SHA-1's 20 digest bytes are used, each written as two lowercase
            // hex digits, which gives 16 characters.
            for (int i = 0; i < 8; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized CacheItem getItem(String path) {
        CacheItem item = items.get(path);
        // An unknown key gives CacheItem.empty() instead of a stored entry, and no entry is added.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getDirectory() {
        // Built from shared external storage plus a fixed path under the package name, rather than
        // from a Context call.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dalvonix.patriarchs.prophets.adventist/files/podcasts").getPath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String path, int percent) {
        entry(path).progress = percent;
    }

    @Override
    public synchronized void setProgressAndStatus(String path, int percent, CacheItem.Status status) {
        entry(path).progress = percent;
        setStatus(path, status);
    }

    @Override
    public synchronized void setStatus(String path, CacheItem.Status status) {
        CacheItem item = entry(path);
        CacheItem.Status old = item.status;
        item.status = status;
        // The listener hears only real changes, so setting the same status twice notifies once. It
        // runs on the caller's thread while this map's lock is held.
        if (old != status && listener != null) {
            listener.onStatusChanged(path, status);
        }
    }

    @Override
    public synchronized void setPath(String remotePath, String localPath) {
        // A null local path is stored as an empty string, which keeps writeUTF in writeTo from
        // receiving null for this field.
        entry(remotePath).path = localPath != null ? localPath : "";
    }

    @Override
    public synchronized void setAvailable(String path, boolean available) {
        entry(path).downloaded = available;
    }

    /** Writes the entries (not the listener) for {@link #readFrom}. */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        // Record layout: an int version and an int entry count, then for each entry the uri, the
        // status name, the int progress, the local path and the downloaded flag. readFrom must
        // read the same fields in this order.
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
        }
    }

    public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        int version = in.readInt();
        // A record with any other version is rejected as an IOException, which AudioCacheLoader
        // turns into its ERROR broadcast.
        if (version != VERSION) {
            throw new IOException("Unknown cache version " + version);
        }
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Going through entry means a uri that appears twice in the record keeps one entry,
            // filled from its last occurrence.
            CacheItem item = map.entry(in.readUTF());
            // Enum.valueOf throws IllegalArgumentException for a status name that is not a
            // constant of the enum.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The parcel carries the same record as the cache file. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writing into a ByteArrayOutputStream does not fail for IO reasons, so the checked
        // exception is only rethrown unchecked.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // The parcel holds one byte array, which is read back by the same record parser as
                // the file.
                return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
