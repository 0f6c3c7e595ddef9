package com.dalvonix.patriarchs.prophets.adventist;

/**
 * The statistics of a live stream's Shoutcast server: status, listeners, bitrate and song title.
 */
class StreamStats {
    private static final StreamStats NONE = new StreamStats(0, 0, 0, 0, 0, 0, "");

    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    StreamStats(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
            int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared empty stats, compared by identity.
     */
    static StreamStats none() {
        return NONE;
    }

    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
