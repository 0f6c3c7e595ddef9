package com.dalvonix.patriarchs.prophets.adventist;

/**
 * The episode cache, keyed by each episode's remote uri.
 */
public interface CacheStore {

    /**
     * Told of each change of an entry's status.
     */
    interface CacheListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean hasItem(String path);

    /** Whether the episode's file has been downloaded into the cache. */
    boolean isCached(String path);

    int getProgress(String path);

    CacheItem.Status getStatus(String path);

    /** The local file of the episode, "" when it has none. */
    String getPath(String fileName);

    String getFileName(String path);

    /** A new file in the cache's directory, named from the uri. */
    String createPath(String fileName);

    CacheItem getItem(String path);

    String getDirectory();

    void setListener(CacheListener listener);

    void setProgress(String path, int percent);

    void setProgressAndStatus(String path, int percent, CacheItem.Status status);

    void setStatus(String path, CacheItem.Status status);

    void setPath(String remotePath, String localPath);

    void setAvailable(String path, boolean available);
}
