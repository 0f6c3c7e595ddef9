package com.dalvonix.patriarchs.prophets.adventist;

import android.content.Context;

/**
 * The cache's record of one episode: its status, playback progress and local file.
 */
public class CacheItem {

    public enum Status {
        NONE(R.string.status_none), QUEUED(R.string.status_queued), DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded), READY(R.string.status_ready), PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming), PAUSED(R.string.status_paused), STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled), ERROR(R.string.status_error);

        private final int labelId;

        Status(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public Status status = Status.NONE;
    /** Playback position in milliseconds, -1 when none is stored. */
    public int progress = -1;
    public String path = "";
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
