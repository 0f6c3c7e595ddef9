package com.dalvonix.patriarchs.prophets.adventist;

/**
 * How an episode is played by default: streamed from its uri, or downloaded to the cache first.
 */
public enum PlaybackMode {
    STREAM, DOWNLOAD
}
