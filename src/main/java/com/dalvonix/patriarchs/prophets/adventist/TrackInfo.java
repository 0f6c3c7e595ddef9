package com.dalvonix.patriarchs.prophets.adventist;

/**
 * The title, artist, album and year read from a track's tags.
 */
class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
