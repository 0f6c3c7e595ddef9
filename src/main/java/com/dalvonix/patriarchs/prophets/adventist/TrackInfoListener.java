package com.dalvonix.patriarchs.prophets.adventist;

/**
 * Told the {@link TrackInfo} of a track, or null when there is none.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
